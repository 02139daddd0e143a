/*
 * Fetches the join list for one period, identified by the PID and PERIOD_ID intent extras, and
 * shows it in MiOnePeriodJoinListFragment. onCreate sets the failure text before starting the
 * request, so any failure shows that message. The request observer tags the parsed list with the
 * START_DATE extra before handing it to the fragment, or shows the failure page when the data is
 * unusable.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;

import com.xiaomi.mitv.shop2.fragment.MiOnePeriodJoinListFragment;
import com.xiaomi.mitv.shop2.model.MiOnePeriodJoinList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOnePeriodJoinListRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * Show period join list.
 *
 */
public class PeriodJoinListActivity extends BaseLoadingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pid = getIntent().getStringExtra("PID");
        String periodId = getIntent().getStringExtra("PERIOD_ID");
        String startDate = getIntent().getStringExtra("START_DATE");
        setFailureMessage(getString(R.string.fail_to_get_mi_one_join_list));
        getData(pid, periodId, startDate);
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_PERIOD_JOIN_LIST_ENTER");
    }

    /**
     * startDate is not sent with the request; it is final so the observer can copy it onto the
     * parsed list.
     */
    private void getData(String pid, String periodId, final String startDate) {
        MiOnePeriodJoinListRequest request = new MiOnePeriodJoinListRequest(pid, periodId);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Skips the result if the activity is already closing, so no fragment switch
                // happens on a finishing activity.
                if(isFinishing())
                    return;
                boolean success = false;
                if (Util.checkResponse(response)) {
                    MiOnePeriodJoinList list = MiOnePeriodJoinList.parse(response.getResponse());
                    // Needs both code 0 and at least one record; an empty list falls through to
                    // the same failure page as a bad response.
                    if (list.code == 0 && list.recordList.size() > 0) {
                        success = true;
                        MiOnePeriodJoinListFragment fragment = new MiOnePeriodJoinListFragment();
                        list.startDate = startDate;
                        fragment.setData(list);
                        switchFragment(fragment);
                    }
                }

                if (!success) {
                    showFailurePage();
                }

            }

            // Does nothing on abort, so an aborted request neither shows the list nor the failure
            // page.
            @Override
            public void onAbort() {

            }
        });
        request.send();
    }
}
