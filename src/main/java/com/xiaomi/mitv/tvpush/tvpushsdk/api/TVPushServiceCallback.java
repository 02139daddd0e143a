/*
 * Binder stub that TVPushClient hands to the push service. Each incoming message or command result
 * is forwarded unchanged to the listener given at construction, or logged as an error when that
 * listener is null.
 */
package com.xiaomi.mitv.tvpush.tvpushsdk.api;

import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mitv.tvpush.tvpushservice.aidl.ITVPushServiceCallback;

public class TVPushServiceCallback extends ITVPushServiceCallback.Stub {
    public static final String TAG = "TVPushServiceCallback";
    private TVPushClient.OnTVPushListener mOnTVPushListener;
    public TVPushServiceCallback(TVPushClient.OnTVPushListener inOnDiscoverListener){
        mOnTVPushListener = inOnDiscoverListener;
    }
    @Override
    public void onReceiveMessage(String message) throws RemoteException {
        // Incoming binder calls run on a binder thread, so the listener is called off the main
        // thread.
        if (mOnTVPushListener != null) {
            mOnTVPushListener.onReceiveMessage(message);
        } else{
            Log.e(TAG, "mOnTVPushListener is not ready!");
        }
    }

    @Override
    public void onCommandResult(String message) throws RemoteException {
        if (mOnTVPushListener != null) {
            mOnTVPushListener.onCommandResult(message);
        } else{
            Log.e(TAG, "mOnTVPushListener is not ready2!");
        }
    }
}
