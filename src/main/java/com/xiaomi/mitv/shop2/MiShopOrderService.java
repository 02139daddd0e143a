/*
 * Bound service that exposes an AIDL binder so other processes can request the shop's order list.
 * A caller binds and gets a stub from onBind, then calls pullOrderList with a remote callback. The
 * stub wraps that callback in an adapter and starts a fetch on the shared order manager. When the
 * fetch finishes, the adapter turns the result into a JSON string, or null, and passes it to the
 * caller's onCommandResult.
 */
package com.xiaomi.mitv.shop2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderService;
import com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderServiceCallback;
import com.xiaomi.mitv.shop2.model.ListOrderResponse;

public class MiShopOrderService extends Service {

    public static final String TAG = "MiShopOrderService";
    
    @Override
    public void onCreate() {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onCreate");
        super.onCreate();
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onCreate done");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onStartCommand");
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onStartCommand done");
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onBind");
        // Each onBind call returns a new stub instance, so no per-client state is shared between
        // stubs.
        return new MiShopOrderServiceImpl();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onUnbind");
        // Returning false means onRebind is not requested when clients bind again later.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onDestroy");
        super.onDestroy();
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onDestroy done");
    }
    
    public class MiShopOrderServiceImpl extends IMiShopOrderService.Stub {

        @Override
        public int pullOrderList(IMiShopOrderServiceCallback serviceCallback)
                throws RemoteException {
            Log.e(TAG, " ==  ==  ==  ==  ==  == > pullOrderList");
            // 0 means the fetch was started; -1 means no callback was given and nothing was
            // requested. The list itself arrives only through the callback.
            int ret = 0;
            if (serviceCallback != null) {
                Log.e(TAG, " ==  ==  ==  ==  ==  == > callback != null");
                ServiceCallBackAdapter adapter = new ServiceCallBackAdapter(serviceCallback);
                MiShopOrderMannager.getManager().pullOrderList(adapter);
            } else {
                ret = -1;
                Log.e(TAG, " ==  ==  ==  ==  ==  == > callback == null");
            }
            return ret;
        }
        
    }

    public class ServiceCallBackAdapter implements MiShopOrderMannager.OrderListCallback { 
        public ServiceCallBackAdapter(IMiShopOrderServiceCallback serviceCallback) {
            mServiceCallback = serviceCallback;
        }
        private IMiShopOrderServiceCallback mServiceCallback;
        @Override
        public void onOrderListChange(ListOrderResponse res) {
            // Stays null when the manager reports failure, an abort, or no signed-in account, so
            // the client receives null in those cases.
            String json = null;
            if (res != null) {
                Log.i(TAG, "res order size: " + res.getOrderList().size());
                Log.i(TAG, "res order content: " + res.toJSONObject().toString());
                json = res.toJSONObject().toString();
                
            }
            if (mServiceCallback != null) {
                // Catching Exception also covers RemoteException, for example when the client
                // process has gone. The error is only printed and not retried.
                try {
                    mServiceCallback.onCommandResult(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        } 
        
    }
    

}
