// Stand-in for the AIDL interface ITVPushServiceCallback of the TV push service app (written by hand
// in the shape of AIDL output): the service hands messages and command results back to a client.
package com.xiaomi.mitv.tvpush.tvpushservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface with two one-way string calls. Stub.onTransact checks the interface
 * token, picks the method by transaction code and answers with no exception. Proxy writes the same
 * descriptor, code and string into a parcel, sends it through the remote binder and rethrows an
 * exception the other side wrote into the reply. asInterface returns the local object within the
 * same process and a Proxy otherwise.
 */
public interface ITVPushServiceCallback extends IInterface {
    abstract class Stub extends Binder implements ITVPushServiceCallback {
        private static final String DESCRIPTOR = "com.xiaomi.mitv.tvpush.tvpushservice.aidl.ITVPushServiceCallback";
        static final int TRANSACTION_onReceiveMessage = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onCommandResult = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITVPushServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITVPushServiceCallback) {
                return (ITVPushServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReceiveMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String message = data.readString();
                    onReceiveMessage(message);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCommandResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String message = data.readString();
                    onCommandResult(message);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITVPushServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onReceiveMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(TRANSACTION_onReceiveMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCommandResult(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(TRANSACTION_onCommandResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onReceiveMessage(String message) throws RemoteException;

    void onCommandResult(String message) throws RemoteException;
}
