/*
 * Fetches a refund code image from the server and shows it in a RefundFragment, or shows a failure
 * page. The failure text is set in onCreate before the request is sent, so an error shown by the
 * observer uses the server-error string. The fragment gets both the bitmap and the activity's own
 * intent extras.
 */
package com.xiaomi.mitv.shop2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.RefundFragment;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.RefundCodeRequest;

public class RefundActivity extends BaseLoadingActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.sever_error));
        loadData();
    }

    private void loadData() {
        RefundCodeRequest request = new RefundCodeRequest();
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Only status 0 counts as success. A null response or any other status shows the
                // failure page.
                if (response != null && response.getStatus() == 0) {
                    Log.i("RefundActivity", "onRequestCompleted: " + response.getStatus());
                    Bitmap code = response.getBitmap();
                    RefundFragment refundFragment = new RefundFragment();
                    // The activity's intent extras are passed through unchanged as the fragment's
                    // arguments.
                    refundFragment.setArguments(getIntent().getExtras());
                    refundFragment.setCodeImage(code);
                    switchFragment(refundFragment);
                } else {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }
}
