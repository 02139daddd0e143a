/*
 * Defines the binder contract through which a push service delivers incoming messages and command
 * results to a client, each as a single string. A caller gets an implementation from
 * Stub.asInterface. In the same process that is the local Stub itself; otherwise it is a Proxy
 * that writes the string into a Parcel and performs a blocking transact. On the receiving side,
 * Stub.onTransact checks the caller's uid, reads the string and dispatches to the abstract methods
 * that a subclass implements.
 */
package com.xiaomi.mitv.tvmqttpush.tvmqttpushservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

public interface ITVMQTTPushServiceCallback extends android.os.IInterface {

    public static abstract class Stub extends Binder implements ITVMQTTPushServiceCallback {
        private static final String DESCRIPTOR = "com.xiaomi.mitv.tvmqttpush.tvmqttpushservice.aidl.ITVMQTTPushServiceCallback";
        /**
         * Transaction codes shared by Proxy and onTransact. onTransact switches on the literals 1
         * and 2, so these values and those cases must change together.
         */
        static final int TRANSACTION_onCommandResult = 2;
        static final int TRANSACTION_onReceiveMessage = 1;

        private static class Proxy implements ITVMQTTPushServiceCallback {
            private IBinder mRemote;

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public void onReceiveMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The interface token must come first, because the receiving enforceInterface
                    // checks it before the string is read.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(message);
                    // Flags 0 makes a two-way call that blocks until the receiver replies;
                    // readException then rethrows any exception the receiver wrote into the reply.
                    this.mRemote.transact(Stub.TRANSACTION_onReceiveMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onCommandResult(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(message);
                    this.mRemote.transact(Stub.TRANSACTION_onCommandResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static ITVMQTTPushServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // No local object under this descriptor means the binder lives in another process, so
            // calls go through a Proxy.
            if (iin == null || !(iin instanceof ITVMQTTPushServiceCallback)) {
                return new Proxy(obj);
            }
            return (ITVMQTTPushServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // only the system uid may call into this callback
            int uid = Binder.getCallingUid();
            if (uid != 1000) {
                // A rejected caller gets only the descriptor in the reply and neither callback
                // runs; returning true reports the transaction as handled.
                reply.writeString(DESCRIPTOR);
                Log.e("ITVMQTTPushServiceCallBack", "illegal calling Uid: " + uid);
                return true;
            }
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    onReceiveMessage(_arg0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg02 = data.readString();
                    onCommandResult(_arg02);
                    reply.writeNoException();
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION, which answers a descriptor query with
                // DESCRIPTOR.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onCommandResult(String str) throws RemoteException;

    void onReceiveMessage(String str) throws RemoteException;
}
