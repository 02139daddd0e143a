/*
 * Defines the binder interface a service uses to push a string result back to its caller;
 * pullOrderList on IMiShopOrderService receives it. Stub, on the caller's side, turns incoming
 * transactions into onCommandResult calls. Proxy, on the service's side, writes the string into a
 * parcel and sends it. Proxy's writes and Stub's reads must stay in the same order and share the
 * descriptor and the transaction code.
 */
package com.xiaomi.mitv.shop2.mishopordersdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiShopOrderServiceCallback extends IInterface {
    public void onCommandResult(String result) throws RemoteException;

    static abstract class Stub extends Binder implements IMiShopOrderServiceCallback {

        /**
         * Must match the token that Proxy writes, because enforceInterface rejects parcels
         * carrying any other token.
         */
        private static final String DESCRIPTOR = "com.xiaomi.mitv.shop2.mishopordersdk.aidl"
                + ".IMiShopOrderServiceCallback";

        /**
         * Transaction codes are decoded by each binder on its own, so reusing the value 1 from the
         * order service does not clash.
         */
        static final int TRANSACTION_onCommandResult = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder, the local Stub when the binder is in this process, and
         * otherwise a Proxy that sends each call across processes.
         */
        public static IMiShopOrderServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IMiShopOrderServiceCallback) {
                return (IMiShopOrderServiceCallback)localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCommandResult:
                    data.enforceInterface(DESCRIPTOR);
                    // The string may be null, since writeString and readString carry null through.
                    String callBackData = data.readString();
                    this.onCommandResult(callBackData);
                    // The reply holds only the no-exception marker, which Proxy's readException
                    // consumes.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMiShopOrderServiceCallback {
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

            public void onCommandResult(String callBackData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(callBackData);
                    // Flags 0 make the sending side block until the receiving onCommandResult
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_onCommandResult, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    // Both pooled parcels are recycled in finally, including when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}
