/*
 * Reacts to system and app broadcasts: after boot it schedules a data sync and starts PushService,
 * after a settings master clear it asks the server to unbind Alipay for the signed-in account, and
 * two app-specific actions just start PushService. Action strings are matched case-insensitively.
 */
package com.xiaomi.mitv.shop2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.request.AlipayUnbindRequest;
import com.xiaomi.mitv.shop2.util.MyLog;

import java.util.Calendar;

public class StartBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "StartBroadcastReceiver";


    private static final String ANDROID_INTENT_ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MyLog.i(TAG, "onReceive: " + action);
        if (intent.getAction().equalsIgnoreCase(ANDROID_INTENT_ACTION_BOOT_COMPLETED)) {
            MyLog.i(TAG, "receive android.intent.action.BOOT_COMPLETED");
            // The sync start time is the current time plus three minutes, so a boot at 10:00 hands
            // 10:03 to SyncDataService.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 3);
            SyncDataService.startSyncService(cal);
            startPushService(context);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_MASTER_CLEAR)) {
            unbindAlipay();
        } else if ("com.xiaomi.mitv.shop2.action.TVPUSH".equalsIgnoreCase(intent.getAction())) {
            startPushService(context);
        } else if ("com.xiaomi.mitv.shop2.action.TEST".equalsIgnoreCase(intent.getAction())) {
            startPushService(context);
        }
    }

    private void startPushService(Context context) {
        Intent in = new Intent();
        in.setClass(context, PushService.class);
        context.startService(in);
    }

    public static final String ACTION_MASTER_CLEAR = "com.xiaomi.mitv.settings.MASTER_CLEAR";
    /**
     * Sends the unbind request only when MiTVAccount reports an account, using that account's
     * name; with no account nothing is sent.
     */
    private void unbindAlipay() {
        MiTVAccount account = new MiTVAccount(App.getInstance().getApplicationContext());
        if (account.getAccount() != null) {
            AlipayUnbindRequest req = new AlipayUnbindRequest(account.getAccount().name, true, null);
            req.send();
        }
    }

}
