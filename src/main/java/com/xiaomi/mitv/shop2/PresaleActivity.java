/*
 * Shows the presale agreement for a product and returns RESULT_OK when the user confirms it.
 * onCreate reads the product id and sends an agreement request of type "presale". A successful
 * response is deserialized into an AgreementResponse and handed to a PresaleFragment, with this
 * activity as its click listener. A failed check or an aborted request shows the failure page.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.PresaleFragment;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AgreementRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class PresaleActivity  extends BaseLoadingActivity implements
        View.OnClickListener {
    private static final String TAG = "PresaleActivity";
    private String mPid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.sever_error));
        mPid= getIntent().getStringExtra("PID");
        sendRequest();
    }
    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_presale);
    }

    private void sendRequest() {
        // The second argument picks the presale agreement type for this product id.
        AgreementRequest req = new AgreementRequest(mPid, "presale");
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onBeforeSendDone(MyBaseRequest request,
                    DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "InsuranceRequest onRequestCompleted: " + response.getResponse());
                if (Util.checkResponse(response)) {
                    AgreementResponse insuranceResponse =  JsonSerializer.getInstance().deserialize(response.getResponse(), AgreementResponse.class);
                    PresaleFragment frag = new PresaleFragment();
                    // Passing the activity as listener routes the fragment's clicks to onClick,
                    // which finishes with RESULT_OK.
                    frag.setData(insuranceResponse, PresaleActivity.this);
                    switchFragment( frag, false);
                } else {
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {
                // An abort is handled like a failed response.
                showFailurePage();
            }
        });
        req.send();
    }

    @Override
    public void onClick(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks resume with 0 and pause with 1 in the second argument of the same event id.
        App.getInstance().STATISTIC.logEvent(1625, 0, 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1625, 1, 0, null);
    }
}
