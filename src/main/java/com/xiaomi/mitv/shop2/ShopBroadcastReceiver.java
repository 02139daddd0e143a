/*
 * Starts the shop home screen in a new task, with any existing task cleared, when the shop launch
 * broadcast arrives; other actions are ignored and the data extra is only logged.
 */
package com.xiaomi.mitv.shop2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShopBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ShopBroadcastReceiver.class.getCanonicalName();
    private static final String SHOP_LAUCH_ACTION = "com.xiaomi.mitv.action.ShopLaunch";
    private static final String ACTION_KEY = "data";
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case.
        if(intent.getAction().equalsIgnoreCase(SHOP_LAUCH_ACTION)){
            String data = intent.getStringExtra(ACTION_KEY);
            Log.d(TAG, "receive broadcast: " + SHOP_LAUCH_ACTION + " data: " + data);
            // 启动商城首页
            Intent myIntent = new Intent();
            myIntent.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
            // A receiver's context is not an activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK, which FLAG_ACTIVITY_CLEAR_TASK also requires.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(myIntent);
        }
    }
}
