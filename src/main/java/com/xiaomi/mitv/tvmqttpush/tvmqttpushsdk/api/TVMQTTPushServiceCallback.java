/*
 * Receives pushed messages and command results from the remote push service as a Binder stub and
 * hands each string to the app's listener, logging instead when no listener was supplied.
 */
package com.xiaomi.mitv.tvmqttpush.tvmqttpushsdk.api;

import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mitv.tvmqttpush.tvmqttpushservice.aidl.ITVMQTTPushServiceCallback;

public class TVMQTTPushServiceCallback extends ITVMQTTPushServiceCallback.Stub {
    public static final String TAG = "TVMQTTPushServiceCallback";
    private TVMQTTPushClient.OnTVPushListener mOnTVPushListener = null;

    public TVMQTTPushServiceCallback(TVMQTTPushClient.OnTVPushListener inOnDiscoverListener) {
        mOnTVPushListener = inOnDiscoverListener;
    }

    /**
     * Incoming calls from another process run on a Binder thread, so the listener is invoked off
     * the main thread.
     */
    @Override
    public void onReceiveMessage(String message) throws RemoteException {
        if (mOnTVPushListener != null){
            mOnTVPushListener.onReceiveMessage(message);
        } else {
            Log.e(TAG, "mOnTVPushListener is not ready!");
        }
    }

    @Override
    public void onCommandResult(String message) throws RemoteException {
        if(mOnTVPushListener != null){
            mOnTVPushListener.onCommandResult(message);
        }else{
            Log.e(TAG, "mOnTVPushListener is not ready2!");
        }
    }
}
