/*
 * Connects an app to a separate push service through Android service binding and forwards alias,
 * topic and publish requests to it. registerPush stores the app id and package name and binds by
 * action and package. When the connection arrives, the service interface is saved and a callback
 * wrapping the app's listener is registered. Every request carries the stored app id and package
 * name, and a request made while no service is connected is dropped with a log line, so requests
 * must come after the connection and not just after registerPush.
 */
package com.xiaomi.mitv.tvmqttpush.tvmqttpushsdk.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.mitv.tvmqttpush.tvmqttpushservice.aidl.ITVMQTTPushService;

public class TVMQTTPushClient {
    public static final String TAG = "TVMQTTPushClient";

    /**
     * Set only in onServiceConnected and cleared on disconnect; each request checks it for null.
     */
    private ITVMQTTPushService mTVPushService = null;
    private String mAppId = null;
    private String mAppKey = null;
    /**
     * mIsBoundSuccess means the connection callback has arrived, while mIsBindCallSuccess means
     * bindService accepted the request. Unbinding depends on the latter, since a bind that
     * succeeded must be undone even before any connection arrives.
     */
    private boolean mIsBoundSuccess = false;
    private boolean mIsBindCallSuccess = false;
    private String mPackageName = null;
    private Context mContext;

    public static final int SUCCESS = 0;
    public static final int ERROR_SERVICE_UNAVAILABLE = 70000001;
    public static final int ERROR_AUTHERICATION_ERROR = 70000002;
    public static final int ERROR_INVALID_PAYLOAD = 70000003;
    public static final int ERROR_INTERNAL_ERROR = 70000004;

    public static final String INTERNAL_APPID = "intent";
    public static final String RECEIVED_MESSAGE_ID = "msgID";
    public static final String RECEIVED_MESSAGE_TOPIC = "msgTopic";
    public static final String RECEIVED_MESSAGE_TITLE = "msgTitle";
    public static final String RECEIVED_MESSAGE_CONNENT = "msgConntent";
    public static final String RECEIVED_MESSAGE_ALL = "msgAll";
    public static final String RECEIVED_MESSAGE_ALIAS = "msgAlias";
    public static final String RECEIVED_MESSAGE_CATEGORY = "msgCategory";

    // commands
    public static final String COMMAND_REGISTER = "register";
    public static String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    public static final String COMMAND_REGISTER_COMMAND = "command";
    public static final String COMMAND_REGISTER_RESULTCODE = "resultcode";
    public static final String COMMAND_REGISTER_REGID = "regId";
    public static final String COMMAND_REGISTER_ALIAS = "alias";
    public static final String COMMAND_REGISTER_TOPIC = "topic";
    public static final String COMMAND_REGISTER_STARTTIME = "starttime";
    public static final String COMMAND_REGISTER_ENDTIME = "endtime";
    public static final String COMMAND_REGISTER_REASON = "reason";

    private final OnTVPushListener mTVPushListener;
    /**
     * Created once per client around the listener, so the same Binder object is registered on
     * every reconnection.
     */
    private final TVMQTTPushServiceCallback mTVPushServiceCallback;

    // receives pushed messages and command results, implemented by the app
    public interface OnTVPushListener {
        void onReceiveMessage(String message);
        void onCommandResult(String message);
    }

    public TVMQTTPushClient(OnTVPushListener inOnDeviceListener) {
        Log.i(TAG, "This is new version Jar");
        mTVPushListener = inOnDeviceListener;
        mTVPushServiceCallback = new TVMQTTPushServiceCallback(inOnDeviceListener);
    }

    /**
     * Needs a non-null context, because getPackageName is called on it before the null check.
     */
    public void registerPush(Context context, String appId, String appKey) {
        Log.d(TAG, "enter registerPush");
        mAppId = appId;
        mAppKey = appKey;
        mContext = context;
        mPackageName = mContext.getPackageName();

        // bind ITVMQTTPushService
        if ((!mIsBoundSuccess) && (mContext != null)) {
            // Binding is skipped once connected. The explicit package limits the intent to that
            // one service app, and BIND_AUTO_CREATE starts the service if it is not running.
            Intent intent = new Intent("com.xiaomi.mitv.action.TVMQTTPushService");
            intent.setPackage("com.xiaomi.mitv.tvpush.tvpushservice");
            // A true result only means the request was accepted; the interface arrives later in
            // onServiceConnected.
            mIsBindCallSuccess = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (mIsBindCallSuccess) {
                Log.i(TAG, "Bind ITVMQTTPushService success");
            } else {
                Log.e(TAG, "Bind ITVMQTTPushService failed!");
            }
        }
    }

    public void unregisterPush(Context context) {
        Log.d(TAG, "enter unregisterPush");
        if (mIsBoundSuccess) {
            mIsBoundSuccess = false;
        } else {
            Log.e(TAG, "ITVMQTTPushService not bound.");
        }
        // Unbinding follows the bind call result rather than the connected flag, so a bind that is
        // still pending is released too.
        if ((mIsBindCallSuccess) && (mContext != null)) {
            // The callback is removed before unbinding, while the remote interface can still be
            // reached.
            removeCallback();
            mContext.unbindService(mServiceConnection);
            mIsBindCallSuccess = false;
        }
    }

    public void setAlias(Context context, String alias, String fromWhere) {
        Log.d(TAG, "enter setAlias");
        try {
            // Calls made before the connection arrives or after it is lost are dropped here with
            // only a log line; RemoteException and any other exception from the remote side are
            // caught.
            if (mTVPushService != null) {
                mTVPushService.setAlias(mAppId, mPackageName, alias, fromWhere);
            } else {
                Log.i(TAG, "ITVMQTTPushService is null, setAlias failed!");
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void unsetAlias(Context context, String alias, String fromWhere) {
        Log.d(TAG, "enter unsetAlias");
        try {
            if (mTVPushService != null) {
                mTVPushService.unsetAlias(mAppId, mPackageName, alias, fromWhere);
            } else {
                Log.i(TAG, "ITVMQTTPushService is null, unsetAlias failed!");
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void subscribe(Context context, String topic, String fromWhere) {
        Log.d(TAG, "enter subscribe");
        try {
            if (mTVPushService != null) {
                mTVPushService.subscribe(mAppId, mPackageName, topic, fromWhere);
            } else {
                Log.i(TAG, "ITVMQTTPushService is null, subscribe failed!");
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void unsubscribe(Context context, String topic, String fromWhere) {
        Log.d(TAG, "enter unsubscribe");
        try {
            if (mTVPushService != null) {
                mTVPushService.unsubscribe(mAppId, mPackageName, topic, fromWhere);
            } else {
                Log.i(TAG, "ITVMQTTPushService is null, unsubscribe failed!");
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void publish(Context context, String topic, String message, String fromWhere) {
        Log.d(TAG, "enter publish");
        try {
            if (mTVPushService != null) {
                mTVPushService.publish(mAppId, mPackageName, topic, message, fromWhere);
            } else {
                Log.i(TAG, "ITVPushService is null, subscribe failed!");
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    public void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String fromWhere) {
    }
    public void pausePush(Context context,String fromWhere) {
    }
    public void resumePush(Context context,String fromWhere) {
    }

    /**
     * Called from onServiceConnected to give the service the Binder that delivers messages and
     * command results to the listener.
     */
    private void registCallback(){
        try {
            if (mTVPushService != null) {
                mTVPushService.registCallback(mAppId, mPackageName, mTVPushServiceCallback);
            } else {
                Log.i(TAG, "ITVMQTTPushService is null, regist callback failed!");
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    private void removeCallback(){
        try {
            if (mTVPushService != null) {
                mTVPushService.removeCallback(mAppId, mPackageName);
            } else {
                Log.i(TAG, "ITVMQTTPushService is null, remove callback failed!");
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Connection callbacks arrive on the main thread and keep mTVPushService and mIsBoundSuccess
     * in step with the binding.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        //invoke when connect Success
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the Binder in a proxy, or returns the local object if the service
            // runs in this process.
            mTVPushService = ITVMQTTPushService.Stub.asInterface(service);
            mIsBoundSuccess = true;
            // registCallback
            registCallback();
            // Registration comes before the readiness log, which checks that both the listener and
            // the interface are present.
            onServiceReady(true);
        }

        @Override
        // invoke when the connection is lost
        public void onServiceDisconnected(ComponentName name) {

            // removeCallback runs before the field is cleared because it needs mTVPushService; on
            // a lost connection the remote call may fail, and that exception is caught and logged.
            removeCallback();

            onServiceReady(false);
            mTVPushService = null;
            mIsBoundSuccess = false;
        }
    };

    // logs whether the listener and the service are both available
    private void onServiceReady(boolean isRegisterPushDone){

        if (mTVPushListener != null && mTVPushService != null) {
            Log.i(TAG, "TVMQTTPushClient is ready!");
        } else {
            Log.i(TAG, "TVMQTTPushClient not ready");
        }
    }

}
