/*
 * Runs as a foreground IntentService that subscribes to one push topic per intent and reacts to
 * the messages that arrive. onHandleIntent picks the topic from the intent type, and
 * registerPushService creates a client and then blocks the worker thread on mLatch. MyPushListener
 * subscribes once registration succeeds. Each received message is routed by its JSON fields to
 * product expiry, a news notification, stored notify info, or a lottery result. Every received
 * message, even one that fails to parse, counts the latch down and frees the worker. mLatch and
 * mTVPushServiceClient are replaced on each registration and are read later by the listener
 * callbacks.
 */
package com.xiaomi.mitv.shop2;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.db.model.NotifyInfoDAO;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.widget.MiOneWinnerDialog;
import com.xiaomi.mitv.tvpush.tvpushsdk.api.TVPushClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mitv.notification.MiTVNotificationManager;
import mitv.notification.NotificationItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends IntentService {
    private String TAG = "MiTVShopPushService";
    public static final String PUSH_TOPIC_NEWS = "mitv.shop.news";
    public static final String PUSH_TOPIC_EXPIRED = "mitv.shop.product.expired";
    /**
     * Holds the worker in registerPushService until onReceiveMessage counts it down or the wait
     * times out.
     */
    private CountDownLatch mLatch;
    private TVPushClient mTVPushServiceClient;
    /**
     * Created when the service is constructed, so it is bound to the main thread's looper and runs
     * posted work there, which the winner dialog needs.
     */
    private Handler mHandler = new Handler();
    private MiOneWinnerDialog mWinnerDialog;

    public static final int SHOP_NOTIFY_ID = 138;
    public static final int SHOP_MI_ONE_NOTIFY_ID = 234;
    public static final int PUSH_TYPE_NEWS = 0;
    public static final int PUSH_TYPE_MI_ONE = 1;

    public PushService() {
        super("MiTVShopPushService");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        stopForeground(true);

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The empty Notification keeps the service in the foreground while intents are processed.
        // onDestroy removes it with stopForeground(true).
        startForeground(103, new Notification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing TYPE_KEY reads as 0, which is PUSH_TYPE_NEWS. Any other unknown type does
        // nothing.
        int type = intent.getIntExtra("TYPE_KEY", 0);
        if (type == PUSH_TYPE_NEWS) {
            registerPushService(PUSH_TOPIC_NEWS);
        } else if (PUSH_TYPE_MI_ONE == type) {
            String pid = intent.getStringExtra("PID");
            String period = intent.getStringExtra("PERIOD_ID");
            // Each lottery period has its own topic, so one intent subscribes to exactly one
            // product and period pair.
            registerPushService(getMiOneTopic(pid, period));
        }
    }

    private static String getMiOneTopic(String pid, String periodId) {
      // For example, pid "100" and periodId "7" give "mitv.mishop.mione.100.7". A null argument is
      // formatted as the text "null".
      return String.format("mitv.mishop.mione.%s.%s", pid, periodId);
    }

    protected void registerPushService(String topic) {
        Log.i(TAG, "registerPushService, topic: " +topic);
        // Each call gets a fresh latch, so a countDown from an earlier registration's listener
        // can't release this wait.
        mLatch = new CountDownLatch(1);
        mTVPushServiceClient = new TVPushClient(new MyPushListener(topic));

        // Subscribing to the topic happens later, in onCommandResult, after the register result
        // comes back.
        mTVPushServiceClient.registerPush(App.getInstance().getApplicationContext(), "my_push", null);
        // keep the worker alive until a message arrives or three minutes pass
        try {
            // IntentService handles intents one at a time, so a later intent waits until this call
            // returns: up to 180 seconds, or less once a message arrives.
            mLatch.await(3 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "registerPushService done");
    }

    public class MyPushListener implements TVPushClient.OnTVPushListener {
        private String topic;

        public MyPushListener(String topic) {
                this.topic = topic;
        }

        @Override
        public void onCommandResult(String arg0) {
            Log.d(TAG, "DKTVPushListener::onCommandResult -- msg:  " + arg0);
            try {
                // getString throws JSONException when "command" is missing. The catch below logs
                // it.
                JSONObject json = new JSONObject(arg0);
                if (json.getString("command").equals(TVPushClient.COMMAND_SUBSCRIBE_TOPIC))
                    Log.i(TAG, "DKTVPushListener::onCommandResult -- subscribe topic done: " + json.getString("topic") +
                            " code: " + json.getString("resultcode"));
                else if (json.getString("command").equals("register") && json.getInt("resultcode") == 0) {
                    Log.i(TAG, "DKTVPushListener::onCommandResult -- register push done");
                    // Subscribes only after a successful register (resultcode 0). A subscribe
                    // result is only logged.
                    mTVPushServiceClient.subscribe(PushService.this.getApplicationContext(), topic, null);
                }
            } catch (JSONException e) {
                Log.i(TAG, "Exception caught in DKTVPushListener::onCommandResult : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onReceiveMessage(String message) {
            Log.i(TAG, "DKTVPushListener::onReceiveMessage -- msg: " + message);
            try {
                JSONObject jsonObject = new JSONObject(message);
                JSONArray products = jsonObject.optJSONArray("products");
                String messageText = jsonObject.optString("message");
                // The order of these checks decides the handler. A message that has both
                // "products" and "message" is treated only as an expiry.
                if (products != null) {
                    handleExpiredMessage(products);
                }else if (!TextUtils.isEmpty(messageText)) {
                    handleNewsMessage(jsonObject);
                } else if (jsonObject.has("key")){
                    handleNotifyInfo(jsonObject);
                }else if (jsonObject.has("periodId")) {
                    handleMiOneMessage(jsonObject);
                }
             } catch (Exception e) {
                e.printStackTrace();
            }
            if (mLatch != null) {
                mLatch.countDown();
            }
        }

        private void handleMiOneMessage(JSONObject jsonObject) {
            final MiTVAccount account = new MiTVAccount(PushService.this.getApplicationContext());
            // With no signed-in account the method returns before the unsubscribe at the end, so
            // the topic stays subscribed.
            if (account.getAccount() == null) return;
            final String myUid = account.getAccount().name;
            final String uid = jsonObject.optString("userId");
            String pid = jsonObject.optString("productId");
            String periodId = jsonObject.optString("periodId");
            final String productName = jsonObject.optString("productName");
            // The winner is matched by comparing account name and userId, ignoring case. Every
            // other user gets a notification instead of the dialog.
            if (!myUid.equalsIgnoreCase(uid)) {
                Context context = App.getInstance().getApplicationContext();
                MiTVNotificationManager mnm = new MiTVNotificationManager(context);
                // Cancelling the previous notification with the same id first makes the new one
                // replace it.
                mnm.cancel(SHOP_MI_ONE_NOTIFY_ID);
                Intent in = new Intent();
                in.setClass(context, DuoBaoRecordListActivity.class);
                PendingIntent pi = PendingIntent.getActivity(context, 1, in, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationItem.Builder nb = new NotificationItem.Builder(context,
                        context.getResources().getText(R.string.mi_one_notify_title),
                        context.getResources().getText(R.string.mi_one_notify_msg),
                        R.drawable.card_notice_new_system_small,
                        R.drawable.notify_icon,
                        pi);
                nb.setPriority(0);
                mnm.notify(SHOP_MI_ONE_NOTIFY_ID, nb.build());
            } else {
                // Dialogs must be created on a looper thread, so the work is posted to the
                // main-thread handler rather than run on the worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissing the earlier dialog keeps only one winner dialog on screen
                        // when several results arrive.
                        if (mWinnerDialog != null) {
                            mWinnerDialog.dismiss();
                        }
                        mWinnerDialog = new MiOneWinnerDialog(PushService.this, productName);
                        // TYPE_SYSTEM_ALERT lets the dialog appear from a Service, which has no
                        // activity window to attach it to.
                        mWinnerDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        mWinnerDialog.show();
                        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_WINNER_DIALOG_SHOW");
                    }
                });
            }
            // The topic is rebuilt from the message's productId and periodId, so it matches the
            // subscribed topic only when these fields agree with the intent's PID and PERIOD_ID.
            mTVPushServiceClient.unsubscribe(PushService.this.getApplicationContext(), getMiOneTopic(pid, periodId), null);
        }

        private void handleNewsMessage(JSONObject jsonObject) throws JSONException {
            String version = jsonObject.optString("version");
            // A missing or non-numeric version makes parseInt throw, and the message is dropped in
            // onReceiveMessage's catch. Only versions 1 and below are handled.
            int versionInt = Integer.parseInt(version);
            if (versionInt > 1) {
                Log.i(TAG, "can not handle this message");
                return;
            }
            String appVersionStr = jsonObject.optString("appVersion");

            if ( !TextUtils.isEmpty(appVersionStr)) {
                int appVersion = Integer.parseInt(appVersionStr);
                // Checked only when appVersion is given. For example, appVersion 5 on a shop
                // version of 4 is dropped, while 4 or lower goes through.
                if (appVersion > App.getInstance().getShopVersion()) {
                    Log.i(TAG, "can not handle this message for appversion: " + appVersion);

                    return;
                }
            }

            String platformStr = jsonObject.optString("ptf");
            if ( !TextUtils.isEmpty(platformStr)) {
                int platform = Integer.parseInt(platformStr);
                // A given ptf must equal this device's platform exactly, or the message is
                // ignored.
                if (platform != mitv.os.System.getPlatform()) {
                    Log.i(TAG, "can not handle this message for platform: " + platform);
                    return;
                }
            }

            String message = jsonObject.optString("message");
            if (TextUtils.isEmpty(message)) {
                Log.i(TAG, "can not handle null message");
                return;
            }

            String action = jsonObject.optString("action");
            // The action is required because it is the only target the notification's intent has.
            if (TextUtils.isEmpty(action)) {
                Log.i(TAG, "can not handle null action");
                return;
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("message",message);
            // The "pid" key carries the platform number here, not a product id.
            map.put("pid", String.valueOf(mitv.os.System.getPlatform()));
            MyMiStatInterface.recordCountEvent("ERROR_STAT", "SEND_PUSH", map);

            // intent launched from the notification
            Intent in = new Intent();
            in.setAction(action);
            String info = String.format("{\"postion\":\"%s\"}", "1004");
            in.putExtra("data", info);
            in.putExtra("NOTIFY_MSG", message);

            // optional extras
            JSONObject extra = jsonObject.optJSONObject("extra");
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                // Every key in the extra object is copied as a string extra onto the launch
                // intent.
                while(keys.hasNext()){
                    String key = keys.next();
                    in.putExtra(key, extra.getString(key));
                    Log.i(TAG, "add Extra: " + key + ":" + extra.getString(key));
                }
            }

            Context context = App.getInstance().getApplicationContext();
            MiTVNotificationManager mnm = new MiTVNotificationManager(context);
            mnm.cancel(SHOP_NOTIFY_ID);
            // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
            // replaces any existing task for the target.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // With the same request code and FLAG_UPDATE_CURRENT, a matching pending intent keeps
            // its identity but takes the new extras.
            PendingIntent pi = PendingIntent.getActivity(context, 1, in, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationItem.Builder nb = new NotificationItem.Builder(context,
                    context.getResources().getText(R.string.app_name),
                    message,
                    R.drawable.card_notice_new_system_small,
                    R.drawable.notify_icon,
                    pi);
            nb.setPriority(0);
            mnm.notify(SHOP_NOTIFY_ID, nb.build());

        }

        private void handleExpiredMessage(JSONArray products) throws JSONException {

            int size = products.length();
            for (int i = 0; i < size; i ++) {
                // getInt throws on a non-numeric entry. That stops the loop, but deletions already
                // made for earlier entries stay.
                int id = products.getInt(i);
                ShopDBManager.INSTANCE.deleteValue(String.valueOf(id), "product_info");
            }
        }

    }

    /**
     * Stores the parsed notify info and then asks the product manager to refresh the home screen
     * so the new entry shows up.
     */
    private void handleNotifyInfo(JSONObject jsonObject) {
        NotifyInfoDAO dao = NotifyInfoDAO.parse(jsonObject);
        ShopDBManager.INSTANCE.addNotifyInfo(dao);
        ProductManager.INSTANCE.notifyHomeUpdate();

    }

}
