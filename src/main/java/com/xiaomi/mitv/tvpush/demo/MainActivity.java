/*
 * Demo activity that acts as the push listener. On create it builds a TVPushClient and starts
 * registration on a background thread; once the service reports a successful register command, it
 * subscribes to two topics and sets two aliases. Command results arrive as JSON strings keyed by
 * TVPushClient's COMMAND_REGISTER_* constants.
 */
package com.xiaomi.mitv.tvpush.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.xiaomi.mitv.tvpush.tvpushsdk.R;
import com.xiaomi.mitv.tvpush.tvpushsdk.api.TVPushClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements TVPushClient.OnTVPushListener {
    private static final String TAG = "PushActivity";
    TVPushClient mTVPushManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        new Thread(new Runnable(){
            @Override
            public void run(){
                // mTVPushManager is assigned on this thread and read later from onCommandResult.
                mTVPushManager = new TVPushClient(MainActivity.this);
                // The null app id and key are stored by the client and passed to every later
                // service call.
                mTVPushManager.registerPush(MainActivity.this.getApplicationContext(), null, null);
            }
        }).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReceiveMessage(String message) {
        Log.i(TAG, "messageR: " + message);
    }

    @Override
    public void onCommandResult(String message) {
        Log.i(TAG, "messageC: " + message);
        try{
            // TVPushClient's readiness notice is the plain string "message", which fails to parse
            // here and ends in the catch.
            JSONObject messageJson = new JSONObject(message);
            if(messageJson.getString(TVPushClient.COMMAND_REGISTER_COMMAND).equals(TVPushClient.COMMAND_SUBSCRIBE_TOPIC)){
                Log.d(TAG, "sub topic done: " + messageJson.getString(TVPushClient.COMMAND_REGISTER_TOPIC)+" code: "+messageJson.getString(TVPushClient.COMMAND_REGISTER_RESULTCODE));
            }else if(messageJson.getString(TVPushClient.COMMAND_REGISTER_COMMAND).equals(TVPushClient.COMMAND_REGISTER)){
                // Only a register result equal to SUCCESS (0) triggers the subscriptions and
                // aliases; a missing resultcode key throws JSONException.
                if(messageJson.getInt(TVPushClient.COMMAND_REGISTER_RESULTCODE) == TVPushClient.SUCCESS){
                    Log.d(TAG, "register push done");
                    mTVPushManager.subscribe(this.getApplicationContext(), "landing:test", null);
                    mTVPushManager.subscribe(this.getApplicationContext(), "landing:test2", null);
                    mTVPushManager.setAlias(this.getApplicationContext(), "landing", null);
                    mTVPushManager.setAlias(this.getApplicationContext(), "landing2", null);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
