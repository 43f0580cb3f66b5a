package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service side of the AIDL link that FinAppAIDLService hands to the applet hosts that bind it.
 */
public interface IFinAppAidlServer extends IInterface {

    void registerCallback(IFinAppCallback callback) throws RemoteException;

    void unregisterCallback(IFinAppCallback callback) throws RemoteException;

    /** Closes the running applet of this app id. */
    void finishRunningApplet(String appId) throws RemoteException;

    /** The applet of this app id has come to the front: its page shows after its launch. */
    void onActive(String appId) throws RemoteException;

    abstract class Stub extends Binder implements IFinAppAidlServer {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_finishRunningApplet = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onActive = IBinder.FIRST_CALL_TRANSACTION + 30;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFinAppAidlServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFinAppAidlServer) {
                return (IFinAppAidlServer) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(IFinAppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IFinAppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_finishRunningApplet:
                    data.enforceInterface(DESCRIPTOR);
                    finishRunningApplet(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onActive:
                    data.enforceInterface(DESCRIPTOR);
                    onActive(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IFinAppAidlServer {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void send(int code, IFinAppCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IFinAppCallback callback) throws RemoteException {
                send(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(IFinAppCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterCallback, callback);
            }

            @Override
            public void finishRunningApplet(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    mRemote.transact(TRANSACTION_finishRunningApplet, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onActive(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    mRemote.transact(TRANSACTION_onActive, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
