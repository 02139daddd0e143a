/*
 * Drives a numbered ping-pong exchange over HTTP GET to a test URL, retrying every 100 ms while
 * the server answers error 10027. An intent with no action carries the previous step as JSON in
 * its "msg" extra; the service reads step and stamp, logs the elapsed time on even steps, then
 * sends step+1. An intent with DEMO_ACTION starts a new exchange at step 1. IntentService runs
 * onHandleIntent on one worker thread, one intent at a time.
 */
package com.xiaomi.mitv.tvpush.demo;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.mitv.api.dknetworkutils.DKHttpsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoPushBump extends IntentService {
    private static String TAG = "DemoPushBump";
    /**
     * Base of every request. The JSON message is concatenated directly after msg=, and the system
     * property, when set, replaces the default.
     */
    private static String DEMO_URL_TEST = System.getProperty("tvpush.demo.url", "http://203.0.113.10:9792/push/test?msg=");
    private static String DEMO_URL = System.getProperty("tvpush.demo.wl.url", "http://demo.example/assit/wl");
    private static String DEMO_ACTION = "com.xiaomi.mitv.tvpush.action.PUSH_SDK_DEMO";
    int step = 1;

    public DemoPushBump() {
        super("DemoPushBump");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // IntentService's onStartCommand queues the intent for onHandleIntent, so these overrides
        // must keep calling super.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(enabled);
        Log.d(TAG, "setIntentRedelivery");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        // A start intent with no extras or a missing "msg" leaves msg null; the DEMO_ACTION branch
        // does not read it.
        String msg = intent.getStringExtra("msg");

        long lastStamp = 0;
        String action = intent.getAction();
        if(action == null) {
            try {
                // If parsing fails, step keeps its earlier value (or the one just read, if only
                // stamp is missing) and lastStamp stays 0. Sending still proceeds below from those
                // values.
                JSONObject json = new JSONObject(msg);
                step = json.getInt("step");
                lastStamp = json.getLong("stamp");

                // Example: step 2 with stamp 5000, received when elapsedRealtime is 5300, logs
                // 300.
                if(step % 2 ==0) {
                    long now = SystemClock.elapsedRealtime();
                    long dur = now - lastStamp;
                    Log.i(TAG, "recv step: " + step + " :   " + dur);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        JSONObject newJson = new JSONObject();
        String newMsg;
        boolean flag = true;
        long stamp = 0;
        JSONObject ret = null;
        int trytimes=1;
        try{
            while(true) {

                if(flag) {
                    step += 1;
                    newJson.put("step", step);
                    // Odd steps carry a fresh stamp and even steps echo the received one.
                    // Receiving step 1 with stamp 800 sends step 2 with stamp 800, and the
                    // receiver of step 2 logs its own elapsedRealtime minus 800.
                    if (step % 2 == 0) {
                        stamp = lastStamp;
                    }
                    else{
                        stamp = SystemClock.elapsedRealtime();
                    }
                    newJson.put("stamp", stamp);
                }else{
                    newJson.put("step", step);
                    stamp = lastStamp;
                    newJson.put("stamp", stamp);
                }

                newMsg = DEMO_URL_TEST + newJson.toString();
                ret = DKHttpsUtils.doHttpGet(newMsg);
                flag = false;
                // retry while the server answers with error 10027
                boolean tryagain=false;
                // A response without an integer error field throws JSONException, which ends the
                // loop without the send log.
                if(ret.getInt("error")==10027){
                    tryagain = true;
                }
                if(tryagain){
                    trytimes +=1;
                    Thread.sleep(100);
                }else break;
            }
            Log.i(TAG, "send step: " + step + " :   " + stamp+ " : trytimes: "+ trytimes);


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        }
        else if(action.equals(DEMO_ACTION)){
            Log.i(TAG, "step2: " + step);


            JSONObject ret = null;
            boolean flag = true;
            JSONObject newJson = new JSONObject();
            String newMsg="";

            try {
                // flag lets the first pass skip the check, so ret is read only after a request.
                // Each retry restamps step 1 and resends at once.
                while(flag || ret.getInt("error")==10027) {
                    flag = false;
                    newJson.put("step", 1);
                    newJson.put("stamp", SystemClock.elapsedRealtime() );

                    newMsg = DEMO_URL_TEST + newJson.toString();
                    ret = DKHttpsUtils.doHttpGet(newMsg);
                }

            }catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }
}
