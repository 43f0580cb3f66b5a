package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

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

    /**
     * The host app's transition animations for an applet activity in its task (toFrontEnterAnim,
     * toFrontExitAnim, toBackEnterAnim, toBackExitAnim, as anim resource ids); null for the
     * system's.
     */
    Map getActivityTransitionAnim() throws RemoteException;

    /** A start made by code id found its applet: what was kept under the code id moves to the app id. */
    void updateAppletId(String codeId, String appId) throws RemoteException;

    /** The applet's capsule close button closed it. */
    void onNavigationBarCloseButtonClicked(String appId) throws RemoteException;

    /** The applet's process reports itself as its applet is created ("onAppCreate"). */
    void reply(AppletProcessInfo info) throws RemoteException;

    /** The applet's process found itself started in an earlier session of the app ("getSessionId"). */
    void reply(String appId) throws RemoteException;

    /** This run of the app's main process: applets started in it carry it in their intent. */
    String sessionId() throws RemoteException;

    /** Ends the process of the running applet of this app id (unless it is the service's own). */
    void killProcess(String appId) throws RemoteException;

    /** The applet's runtime is set up: its hosts hear onAppProcessReady once its process is known. */
    void notifyReady(String appId) throws RemoteException;

    /** The applet's launch failed: the start's callback in the host app gets the error (success is false). */
    void sendFailure(boolean success, String appId, int code, String message) throws RemoteException;

    /**
     * The applet's getUserProfile: the host app's user-profile handler answers for the applet
     * (its FinAppInfo as JSON) through the callback.
     */
    void requestUserProfile(String appId, String finAppInfoJson, IpcCallbacks callback) throws RemoteException;

    /** The user's crypto key for an applet the host's own interface serves (its FinAppInfo as JSON). */
    void getLatestUserKey(String finAppInfoJson, IpcCallbacks.Callback callback) throws RemoteException;

    abstract class Stub extends Binder implements IFinAppAidlServer {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_finishRunningApplet = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onActive = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_getActivityTransitionAnim = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onNavigationBarCloseButtonClicked = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateAppletId = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_replyProcessInfo = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_replyAppId = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_sessionId = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_killProcess = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_notifyReady = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_sendFailure = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_requestUserProfile = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getLatestUserKey = IBinder.FIRST_CALL_TRANSACTION + 27;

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
                case TRANSACTION_getActivityTransitionAnim:
                    data.enforceInterface(DESCRIPTOR);
                    Map anim = getActivityTransitionAnim();
                    reply.writeNoException();
                    reply.writeMap(anim);
                    return true;
                case TRANSACTION_requestUserProfile:
                    data.enforceInterface(DESCRIPTOR);
                    requestUserProfile(data.readString(), data.readString(),
                            IpcCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLatestUserKey:
                    data.enforceInterface(DESCRIPTOR);
                    getLatestUserKey(data.readString(), IpcCallbacks.unwrap(IpcCallbacks.Stub.asInterface(data.readStrongBinder())));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendFailure:
                    data.enforceInterface(DESCRIPTOR);
                    sendFailure(data.readInt() != 0, data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateAppletId:
                    data.enforceInterface(DESCRIPTOR);
                    updateAppletId(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onNavigationBarCloseButtonClicked:
                    data.enforceInterface(DESCRIPTOR);
                    onNavigationBarCloseButtonClicked(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_replyProcessInfo:
                    data.enforceInterface(DESCRIPTOR);
                    reply(AppletProcessInfo.CREATOR.createFromParcel(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_replyAppId:
                    data.enforceInterface(DESCRIPTOR);
                    reply(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sessionId:
                    data.enforceInterface(DESCRIPTOR);
                    String sessionId = sessionId();
                    reply.writeNoException();
                    reply.writeString(sessionId);
                    return true;
                case TRANSACTION_killProcess:
                    data.enforceInterface(DESCRIPTOR);
                    killProcess(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyReady:
                    data.enforceInterface(DESCRIPTOR);
                    notifyReady(data.readString());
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

            @Override
            public Map getActivityTransitionAnim() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getActivityTransitionAnim, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateAppletId(String codeId, String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(codeId);
                    data.writeString(appId);
                    mRemote.transact(TRANSACTION_updateAppletId, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onNavigationBarCloseButtonClicked(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    mRemote.transact(TRANSACTION_onNavigationBarCloseButtonClicked, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void sendString(int code, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reply(AppletProcessInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    info.writeToParcel(data, 0);
                    mRemote.transact(TRANSACTION_replyProcessInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reply(String appId) throws RemoteException {
                sendString(TRANSACTION_replyAppId, appId);
            }

            @Override
            public String sessionId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_sessionId, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void killProcess(String appId) throws RemoteException {
                sendString(TRANSACTION_killProcess, appId);
            }

            @Override
            public void notifyReady(String appId) throws RemoteException {
                sendString(TRANSACTION_notifyReady, appId);
            }

            @Override
            public void requestUserProfile(String appId, String finAppInfoJson, IpcCallbacks callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(finAppInfoJson);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_requestUserProfile, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getLatestUserKey(String finAppInfoJson, IpcCallbacks.Callback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(finAppInfoJson);
                    data.writeStrongBinder(IpcCallbacks.wrap(callback));
                    mRemote.transact(TRANSACTION_getLatestUserKey, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendFailure(boolean success, String appId, int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    data.writeString(appId);
                    data.writeInt(code);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_sendFailure, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
