// Stand-in for the AIDL interface ITVMQTTPushService of the TV MQTT push service app (written by hand
// in the shape of AIDL output): aliases, topic subscriptions, publishing and the client's callback.
package com.xiaomi.mitv.tvmqttpush.tvmqttpushservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITVMQTTPushService extends IInterface {
    abstract class Stub extends Binder implements ITVMQTTPushService {
        private static final String DESCRIPTOR = "com.xiaomi.mitv.tvmqttpush.tvmqttpushservice.aidl.ITVMQTTPushService";
        static final int TRANSACTION_setAlias = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unsetAlias = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_publish = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_removeCallback = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITVMQTTPushService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITVMQTTPushService) {
                return (ITVMQTTPushService) iin;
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
                case TRANSACTION_setAlias: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String packageName = data.readString();
                    String alias = data.readString();
                    String fromWhere = data.readString();
                    setAlias(appId, packageName, alias, fromWhere);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetAlias: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String packageName = data.readString();
                    String alias = data.readString();
                    String fromWhere = data.readString();
                    unsetAlias(appId, packageName, alias, fromWhere);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String packageName = data.readString();
                    String topic = data.readString();
                    String fromWhere = data.readString();
                    subscribe(appId, packageName, topic, fromWhere);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String packageName = data.readString();
                    String topic = data.readString();
                    String fromWhere = data.readString();
                    unsubscribe(appId, packageName, topic, fromWhere);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_publish: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String packageName = data.readString();
                    String topic = data.readString();
                    String message = data.readString();
                    String fromWhere = data.readString();
                    publish(appId, packageName, topic, message, fromWhere);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String packageName = data.readString();
                    ITVMQTTPushServiceCallback callback = ITVMQTTPushServiceCallback.Stub.asInterface(data.readStrongBinder());
                    registCallback(appId, packageName, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String packageName = data.readString();
                    removeCallback(appId, packageName);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Unlike AIDL output, whose Proxy also has getInterfaceDescriptor(), this Proxy has only
         * asBinder() and the interface methods.
         */
        private static class Proxy implements ITVMQTTPushService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setAlias(String appId, String packageName, String alias, String fromWhere) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(packageName);
                    _data.writeString(alias);
                    _data.writeString(fromWhere);
                    mRemote.transact(TRANSACTION_setAlias, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsetAlias(String appId, String packageName, String alias, String fromWhere) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(packageName);
                    _data.writeString(alias);
                    _data.writeString(fromWhere);
                    mRemote.transact(TRANSACTION_unsetAlias, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void subscribe(String appId, String packageName, String topic, String fromWhere) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(packageName);
                    _data.writeString(topic);
                    _data.writeString(fromWhere);
                    mRemote.transact(TRANSACTION_subscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsubscribe(String appId, String packageName, String topic, String fromWhere) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(packageName);
                    _data.writeString(topic);
                    _data.writeString(fromWhere);
                    mRemote.transact(TRANSACTION_unsubscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void publish(String appId, String packageName, String topic, String message, String fromWhere) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(packageName);
                    _data.writeString(topic);
                    _data.writeString(message);
                    _data.writeString(fromWhere);
                    mRemote.transact(TRANSACTION_publish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registCallback(String appId, String packageName, ITVMQTTPushServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(packageName);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_registCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeCallback(String appId, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_removeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void setAlias(String appId, String packageName, String alias, String fromWhere) throws RemoteException;

    void unsetAlias(String appId, String packageName, String alias, String fromWhere) throws RemoteException;

    void subscribe(String appId, String packageName, String topic, String fromWhere) throws RemoteException;

    void unsubscribe(String appId, String packageName, String topic, String fromWhere) throws RemoteException;

    void publish(String appId, String packageName, String topic, String message, String fromWhere) throws RemoteException;

    void registCallback(String appId, String packageName, ITVMQTTPushServiceCallback callback) throws RemoteException;

    void removeCallback(String appId, String packageName) throws RemoteException;
}
