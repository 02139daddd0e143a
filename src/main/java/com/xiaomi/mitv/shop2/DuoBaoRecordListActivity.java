/*
 * Shows the user's records after login. onLoginSuccess triggers loadData, which fetches the record
 * list. A non-empty result goes on to getWinList, which fetches the winner list, flags the
 * matching records as won and hands the list to MiOneRecordListFragment. The two requests run one
 * after the other, because the flagging needs the record list in hand. Without a "UID" extra,
 * onCreate also cancels a notification and resets a stored order count. Every onCreate records a
 * statistics count event.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.mitv.shop2.fragment.MiOneRecordListFragment;
import com.xiaomi.mitv.shop2.model.MiOneRecord;
import com.xiaomi.mitv.shop2.model.MiOneRecordList;
import com.xiaomi.mitv.shop2.model.MiOneWinnerList;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneRecordListRequest;
import com.xiaomi.mitv.shop2.request.MiOneWinnerListRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.TaskManager;
import com.xiaomi.mitv.shop2.util.Util;

import mitv.notification.MiTVNotificationManager;

public class DuoBaoRecordListActivity extends CheckLoginActivity {
    /**
     * Set from the "UID" extra and passed to both requests. It is also copied onto the record list
     * before display. Null or empty triggers the reset in onCreate.
     */
    private String mMid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMid = getIntent().getStringExtra("UID");
        // With no id, the notification with id 234 is cancelled. A Runnable that writes 0 to
        // "MI_ONE_ORDER_COUNT" is handed to TaskManager instead of writing the preference inline.
        if(TextUtils.isEmpty(mMid)){
            MiTVNotificationManager mgr = new MiTVNotificationManager(this);
            mgr.cancel(234);
            TaskManager.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    MyPreferenceManager.INSTANCE.putInt("MI_ONE_ORDER_COUNT", 0);
                }
            });
        }
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "RECORD_LIST_ENTER");
    }

    private void loadData() {
        MiOneRecordListRequest request = new MiOneRecordListRequest(mUid, mMid, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                boolean success = false;
                if (Util.checkResponse(response)) {

                    MiOneRecordList list = MiOneRecordList.parse(response.getResponse());
                    // An empty record list counts as a failure, so the user sees the no-record
                    // message instead of an empty fragment. Only a success starts the winner
                    // request.
                    if (list.code == 0 && list.recordList.size() > 0) {
                        success = true;
                        getWinList(list);
                    }
                }
                if (!success) {
                    setFailureMessage(getString(R.string.no_record_list));
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    private void getWinList(final MiOneRecordList recordList) {
        MiOneWinnerListRequest request = new MiOneWinnerListRequest(mUid, mMid, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                if (Util.checkResponse(response)) {
                    MiOneWinnerList list = MiOneWinnerList.parse(response.getResponse());
                    // On a non-zero code or a failed check the failure page is shown.
                    if (list.code == 0) {
                        // This is a nested scan over every winner against every record. Period ids
                        // are compared case-insensitively, and a record is flagged only when the
                        // luck number also matches its winner number. For example, a winner with
                        // period "A1" and luck_no "7" flags only records with period "a1" and
                        // winner_no "7". No flag is ever cleared here.
                        for (MiOneWinnerList.WinnerListRecord winRecord : list.recordList) {
                            String periodId = winRecord.period_id;
                            for (MiOneRecord record : recordList.recordList) {
                                if (periodId.equalsIgnoreCase(record.period_id)) {
                                    if(winRecord.luck_no.equalsIgnoreCase(record.winner_no)){
                                        record.isWin = true;
                                    }//不需要else
                                }
                            }
                        }
                        MiOneRecordListFragment frag = new MiOneRecordListFragment();
                        // The mid is set on the data before the fragment receives it. The return
                        // skips the failure page below.
                        recordList.mid = mMid;
                        frag.setData(recordList);
                        switchFragment(frag);
                        return;
                    }

                }
                showFailurePage();
            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    @Override
    protected void onLoginSuccess(String account) {
        loadData();
    }

}
