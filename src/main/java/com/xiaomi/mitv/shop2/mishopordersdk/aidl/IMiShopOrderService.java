/*
 * Defines a binder interface with one call, pullOrderList, which hands the service a callback and
 * returns an int. Stub is the receiving side: asInterface gives callers either the local object or
 * a Proxy, and onTransact unpacks incoming parcels and calls the implementation. Proxy is the
 * sending side and writes the same fields in the same order that onTransact reads them, so the two
 * must change together, along with the descriptor and the transaction code.
 */
package com.xiaomi.mitv.shop2.mishopordersdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiShopOrderService extends IInterface {
    public int pullOrderList(com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderServiceCallback callback) throws RemoteException;

    static abstract class Stub extends Binder implements IMiShopOrderService {

        /**
         * Written by Proxy as the interface token and checked by enforceInterface, so both
         * processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderService";

        static final int TRANSACTION_pullOrderList = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * A null binder gives null. When the binder lives in this process, queryLocalInterface
         * returns the Stub itself and calls are direct; otherwise the binder is wrapped in a Proxy
         * that marshals each call.
         */
        public static IMiShopOrderService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IMiShopOrderService) {
                return (IMiShopOrderService)localInterface;
            }
            return new Proxy(obj);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                // Answers the framework's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_pullOrderList:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is wrapped by the callback's Stub, so
                    // calls on it may cross back into the caller's process.
                    IMiShopOrderServiceCallback callback = IMiShopOrderServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    int ret = this.pullOrderList(callback);
                    // The reply carries the no-exception marker first and then the int result,
                    // matching readException followed by readInt in Proxy.
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMiShopOrderService {
            private IBinder mRemote;


            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int pullOrderList(com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderServiceCallback
                                             callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int ret;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder and comes out as null from
                    // asInterface on the receiving side.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flags 0 make this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_pullOrderList, _data, _reply, 0);
                    _reply.readException();
                    ret =  _reply.readInt();
                } finally {
                    // Parcels come from a pool and are returned in finally even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return ret;
            }
        }
    }

}
