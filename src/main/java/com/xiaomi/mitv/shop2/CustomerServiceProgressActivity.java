/*
 * Loads and displays the progress of one after-sales service. onCreate reads a service id from the
 * intent and getData sends a JDRefundServiceDetail request for it. When the parsed reply reports
 * success, the observer reverses the track list and hands it, with the id, to
 * CustomerServiceProgressFragment. Resume and pause log event 1633, with 0 and 1 as the second
 * argument.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.CustomerServiceProgressFragment;
import com.xiaomi.mitv.shop2.model.JDRefundServiceDetailResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.JDRefundServiceDetail;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.Collections;

public class CustomerServiceProgressActivity extends BaseLoadingActivity {
    private final String TAG = CustomerServiceProgressActivity.class
            .getCanonicalName();
    private long mAfsServiceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置默认的提示信息
        setFailureMessage(getString(R.string.fail_to_get_customer_service_progress));

        // A missing extra yields -1, so an absent id and a zero or negative id both show the
        // failure page.
        mAfsServiceId = getIntent().getLongExtra("CUSTOMER_SERVICE_ID", -1);
        if (mAfsServiceId <= 0) {
            showFailurePage();
        }

        getData();
        MyMiStatInterface
                .recordCountEvent("CUSTOMER_SERVICE_STAT", "CUSTOMER_SERVICE_PROGRESS_ENTER");
    }

    private void getData() {
        JDRefundServiceDetail request = new JDRefundServiceDetail(mAfsServiceId, this);

        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request,
                    DKResponse response) {

                // Three outcomes end on the failure page: a failed response check, a parsed reply
                // whose success flag is false, and an abort.
                if (Util.checkResponse(response)) {
                    Log.d(TAG,
                            "JDRefundServiceDetail onRequestCompleted: "
                                    + response.getResponse());
                    JDRefundServiceDetailResponse jdRefundServiceDetailResponse = JDRefundServiceDetailResponse
                            .parse(response.getResponse());
                    if (jdRefundServiceDetailResponse.success) {
                        CustomerServiceProgressFragment fragment = new CustomerServiceProgressFragment();
                        // The list is reversed in place before the fragment gets it, so the
                        // fragment sees the track entries in the opposite order from the reply.
                        Collections.reverse(jdRefundServiceDetailResponse.serviceTrackInfoDTOs);
                        fragment.setData(mAfsServiceId, jdRefundServiceDetailResponse);
                        switchFragment(fragment);
                    } else {
                        showFailurePage();
                    }
                } else {
                    showFailurePage();
                }

            }

            @Override
            public void onAbort() {
                showFailurePage();
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request,
                    DKResponse response) {
            }
        });

        request.send();
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_customer_service_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1633, 0, 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1633, 1, 0, null);
    }
}
