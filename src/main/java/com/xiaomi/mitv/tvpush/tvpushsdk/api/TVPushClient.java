/*
 * Client side of the push service. registerPush binds to the service's package; when the
 * connection arrives, the binder is wrapped, a callback stub is registered and the listener is
 * told the client is ready. The subscribe, unsubscribe and alias methods forward to the bound
 * service along with the app id and package name saved by registerPush, and before the connection
 * exists they only log. Results travel back asynchronously through TVPushServiceCallback to the
 * OnTVPushListener, and unregisterPush removes the callback and unbinds.
 */
package com.xiaomi.mitv.tvpush.tvpushsdk.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.mitv.tvpush.tvpushservice.aidl.ITVPushService;

public class TVPushClient {

    public static final String TAG = "TVPushClient";
    //callback
    public interface OnTVPushListener {
        public void onReceiveMessage(String message);
        public void onCommandResult(String message);
    }
    private final OnTVPushListener mTVPushListener;
    private final TVPushServiceCallback mTVPushServiceCallback;
    /**
     * Null until onServiceConnected; every forwarding method checks it before calling.
     */
    private ITVPushService mTVPushService = null;

    //command and parameter
    private String mAppId = null;
    private String mAppKey = null;

    //connection related
    private boolean mIsBoundSuccess = false;
    /**
     * Holds the result of bindService and gates the unbind in unregisterPush, so unbindService is
     * called only after a bind call succeeded.
     */
    private boolean mIsBindCallSuccess = false;
    private Context mContext;
    private String mPackageName = null;

    //constant
    public static final int SUCCESS = 0;

    /**
     * Keys and values of the JSON command-result strings; MainActivity reads command, topic and
     * resultcode with them.
     */
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_REGISTER_REASON = "reason";
    public static final String COMMAND_REGISTER_COMMAND = "command";
    public static final String COMMAND_REGISTER_ALIAS = "alias";
    public static final String COMMAND_REGISTER_TOPIC = "topic";
    public static final String COMMAND_REGISTER_STARTTIME = "starttime";
    public static final String COMMAND_REGISTER_ENDTIME = "endtime";
    public static final String COMMAND_REGISTER_RESULTCODE = "resultcode";
    public static final String COMMAND_REGISTER_REGID = "regId";
    public static final String INTERNAL_APPID = "intent";

    public static String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    public static final String RECEIVED_MESSAGE_ALL = "msgAll";
    public static final String RECEIVED_MESSAGE_ID = "msgID";
    public static final String RECEIVED_MESSAGE_ALIAS = "msgAlias";
    public static final String RECEIVED_MESSAGE_CONNENT = "msgConntent";
    public static final String RECEIVED_MESSAGE_TITLE = "msgTitle";
    public static final String RECEIVED_MESSAGE_TOPIC = "msgTopic";
    public static final String RECEIVED_MESSAGE_CATEGORY = "msgCategory";

    public static final int ERROR_SERVICE_UNAVAILABLE = 70000001;
    public static final int ERROR_AUTHERICATION_ERROR = 70000002;
    public static final int ERROR_INVALID_PAYLOAD = 70000003;
    public static final int ERROR_INTERNAL_ERROR = 70000004;

    //constructor
    public TVPushClient(OnTVPushListener inOnDeviceListener) {
        // Each client gets one callback stub holding the same listener; a null listener makes the
        // stub log instead of forwarding.
        mTVPushListener = inOnDeviceListener;
        mTVPushServiceCallback = new TVPushServiceCallback(mTVPushListener);
    }

    public void registerPush(Context context, String appID, String appKey) {
        Log.d(TAG, "enter registerPush");
        // The ids and context are replaced on every call, even when the bind below is skipped
        // because a connection already exists.
        mAppId = appID;
        mAppKey = appKey;
        mContext = context;
        mPackageName = mContext.getPackageName();
        if (!mIsBoundSuccess && mContext != null) {
            Intent service = new Intent("com.xiaomi.mitv.action.TVPushService");
            service.setPackage("com.xiaomi.mitv.tvpush.tvpushservice");
            // BIND_AUTO_CREATE starts the service if needed. A true result only means the request
            // was accepted; mTVPushService is set later in onServiceConnected.
            mIsBindCallSuccess = mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (mIsBindCallSuccess) {
                Log.i(TAG, "Bind ITVPushService success");
            } else {
                Log.e(TAG, "Bind ITVPushService failed!");
            }
        }
    }

    public void unregisterPush(Context context){
        Log.d(TAG, "enter unregisterPush");
        if (mIsBoundSuccess) {
            mIsBoundSuccess = false;
        } else {
            Log.e(TAG, "ITVPushService not bound.");
        }

        if (mIsBindCallSuccess && mContext != null) {
            // removeCallback runs before unbinding because it needs the service binder still
            // reachable. unbindService does not trigger onServiceDisconnected, so mTVPushService
            // keeps its last value after this.
            removeCallback();
            mContext.unbindService(mServiceConnection);
            mIsBindCallSuccess = false;
        }
    }

    public void setAlias(Context context, String alias, String category){
        Log.d(TAG, "enter setAlias");
        try {
            // The context argument is not read; these calls use the app id and package name saved
            // by registerPush, and a RemoteException is logged rather than passed to the caller.
            if (mTVPushService != null) {
                mTVPushService.setAlias(mAppId, mPackageName, alias, category);
            } else {
                Log.i(TAG, "ITVPushService is null, setAlias failed!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void unsetAlias(Context context, String alias, String category){
        Log.d(TAG, "enter unsetAlias");
        try {
            if (mTVPushService != null) {
                mTVPushService.unsetAlias(mAppId, mPackageName, alias, category);
            } else {
                Log.i(TAG, "ITVPushService is null, unsetAlias failed!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void subscribe(Context context, String topic, String category){
        Log.d(TAG, "enter subscribe");
        try {
            if (mTVPushService != null) {
                mTVPushService.subscribe(mAppId, mPackageName, topic, category);
            } else {
                Log.i(TAG, "ITVPushService is null, subscribe failed!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void unsubscribe(Context context, String topic, String category){
        Log.d(TAG, "enter unsubscribe");
        try {
            if (mTVPushService != null) {
                mTVPushService.unsubscribe(mAppId, mPackageName, topic, category);
            } else {
                Log.i(TAG, "ITVPushService is null, unsubscribe failed!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
    }

    public void pausePush(Context context, String category) {
    }

    public void resumePush(Context context, String category) {
    }

    //private function
    private void registCallback() {
        try {
            if (mTVPushService != null) {
                // Passes the stub to the service under this app id and package name; later
                // messages and command results from the service reach the listener through it.
                mTVPushService.registCallback(mAppId, mPackageName, mTVPushServiceCallback);
            } else {
                Log.i(TAG, "ITVPushService is null, regist callback failed!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    private void removeCallback() {
        try {
            if (mTVPushService != null) {
                mTVPushService.removeCallback(mAppId, mPackageName);
            } else {
                Log.i(TAG, "ITVPushService is null, remove callback failed!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    /**
     * The argument is not read. Readiness is judged from the listener and mTVPushService, and the
     * listener receives the literal string "message" rather than a JSON result.
     */
    private void onServiceReady(boolean isRegisterPushDone){

        if (mTVPushListener != null && mTVPushService != null){
            mTVPushListener.onCommandResult("message");
            Log.i(TAG, "TVPushClient is ready!");
        } else{
            Log.i(TAG, "TVPushClient not ready");
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on the main thread after the bind. registCallback must follow the assignment of
            // mTVPushService, because it does nothing but log while that field is null.
            mTVPushService = ITVPushService.Stub.asInterface(binder);
            TVPushClient.this.mIsBoundSuccess = true;
            TVPushClient.this.registCallback();
            TVPushClient.this.onServiceReady(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // mTVPushService is cleared only after these calls. So removeCallback still tries the
            // lost binder (a failure is logged), and onServiceReady still finds it set and sends
            // "message" to the listener.
            TVPushClient.this.removeCallback();
            TVPushClient.this.onServiceReady(false);
            TVPushClient.this.mTVPushService = null;
            TVPushClient.this.mIsBoundSuccess = false;

        }
    };
}
