/*
 * Loads the record detail for one period after login and shows it in MiOneRecordDetailFragment.
 * The request carries the signed-in uid plus the PERIOD_ID and UID extras. A parsed list with code
 * 0 is filled in with the product id, status and counts from the launching intent and then handed
 * to the fragment. A failed response check or a nonzero code shows the failure page.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.MiOneRecordDetailFragment;
import com.xiaomi.mitv.shop2.model.MiOneRecordDetailList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneRecordDetailRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

public class MiOneRecordDetailActivity extends CheckLoginActivity {

    private String mPeriodId;
    private String mMid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.fail_to_get_record_detail));
        mPeriodId = this.getIntent().getStringExtra("PERIOD_ID");
        // Kept apart from mUid, the logged-in id; the request sends both.
        mMid = this.getIntent().getStringExtra("UID");

        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_RECORD_DETAIL_ENTER");
    }

    @Override
    protected void onLoginSuccess(String uid) {
        // Loading starts only here, once login has supplied mUid.
        loadData();
    }

    private void loadData() {
        MiOneRecordDetailRequest req = new MiOneRecordDetailRequest(
                mUid, mPeriodId, mMid, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                String error = null;
                if (Util.checkResponse(response)) {
                    MiOneRecordDetailList list =
                            MiOneRecordDetailList.parse(response.getResponse());
                    if (list.code == 0) {
                        MiOneRecordDetailFragment fragment =
                                new MiOneRecordDetailFragment();
                        // These fields are not read from the response. They come from the intent;
                        // when an extra is absent, status falls back to 1 and both counts fall
                        // back to 0.
                        list.productId = getIntent().getStringExtra("PID");
                        list.status = getIntent().getIntExtra("STATUS_KEY", 1);
                        list.cur_join_times = getIntent().getIntExtra("CUR_JOIN_TIMES", 0);
                        list.total_times = getIntent().getIntExtra("TOTAL_TIMES", 0);
                        fragment.setData(list);
                        switchFragment(fragment);
                    } else {
                        // error only decides whether the failure page appears; its text is never
                        // shown here.
                        error = list.desc;
                    }
                } else {
                    error = getString(R.string.fail_to_get_record_detail);
                }
                if (error != null) {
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
        req.send();
    }
}
