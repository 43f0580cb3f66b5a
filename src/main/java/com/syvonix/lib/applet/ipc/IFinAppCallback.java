/*
 * Carries calls from the applet service process to the host over Binder, using the usual AIDL
 * split. A caller holding a remote IBinder gets a Proxy from Stub.asInterface. Each Proxy method
 * writes the interface token and then its arguments in a fixed order, sends a numbered synchronous
 * transaction, and reads one result for the four value-returning methods. On the host, a Stub
 * subclass receives the transaction in onTransact, checks the token, reads the arguments in the
 * same order and calls its own implementation. The two sides share only the descriptor and the
 * transaction numbers, so Proxy's write order and onTransact's read order must change together.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The applet host's side of the AIDL link: the service calls these on the host that registered
 * it through IFinAppAidlServer.registerCallback.
 */
public interface IFinAppCallback extends IInterface {

    String getFinAppInfoJson() throws RemoteException;

    String getAppId() throws RemoteException;

    int getPid() throws RemoteException;

    void onAidlConnected() throws RemoteException;

    /**
     * The AppletProcessInfo argument may be null here and in every method that takes one. It
     * crosses with a leading presence int, so the host receives null rather than an empty object.
     */
    void onAppProcessReady(AppletProcessInfo finAppProcess) throws RemoteException;

    void dispatchEvent(AppletProcessInfo finAppProcess, String appId, String result) throws RemoteException;

    /**
     * The callback travels as a Binder reference, so the host can answer later through it. A null
     * callback arrives as null. The boolean crosses as the int 1 or 0.
     */
    void capturePicture(AppletProcessInfo finAppProcess, boolean flag, PictureCallback callback) throws RemoteException;

    void invokeApi(AppletProcessInfo finAppProcess, String name, String data, IpcCallbacks callback) throws RemoteException;

    void evaluateJsOnWeb(AppletProcessInfo finAppProcess, IpcCallbacks callback) throws RemoteException;

    void closeApplet(AppletProcessInfo finAppProcess) throws RemoteException;

    void moveTaskToFront() throws RemoteException;

    boolean removeAllCookies(String script) throws RemoteException;

    void requestAppState(AppletProcessInfo finAppProcess, IpcCallbacks callback) throws RemoteException;

    void sendEventToService(AppletProcessInfo finAppProcess, String eventId, String data) throws RemoteException;

    void sendToServiceJSBridge(AppletProcessInfo finAppProcess, String name, String data, int id, IpcCallbacks callback) throws RemoteException;

    void sendToWebJSBridge(AppletProcessInfo finAppProcess, String name, String data, int id, IpcCallbacks callback) throws RemoteException;

    void callApi(AppletProcessInfo finAppProcess, String script, IpcCallbacks callback) throws RemoteException;

    void updateUserInfo(String userId, String channel, String phone, String memberUserId) throws RemoteException;

    abstract class Stub extends Binder implements IFinAppCallback {
        /**
         * Every Proxy call writes this string as the interface token, and onTransact checks it
         * with enforceInterface. Both processes must use the identical string, or the host rejects
         * the call with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppCallback";
        /**
         * FIRST_CALL_TRANSACTION is 1, so these codes run from 1 for getFinAppInfoJson to 18 for
         * updateUserInfo. The range check in onTransact relies on them being consecutive. Both
         * processes must agree on each number, or a call is dispatched to a different method.
         */
        static final int TRANSACTION_getFinAppInfoJson = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAppId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onAidlConnected = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onAppProcessReady = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_dispatchEvent = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_capturePicture = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_invokeApi = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_evaluateJsOnWeb = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_closeApplet = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_moveTaskToFront = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_removeAllCookies = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_requestAppState = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_sendEventToService = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_sendToServiceJSBridge = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_sendToWebJSBridge = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_callApi = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_updateUserInfo = IBinder.FIRST_CALL_TRANSACTION + 17;

        public Stub() {
            // Registering this object under the descriptor makes queryLocalInterface on it return
            // the object itself. That is what lets asInterface skip the Proxy inside the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder that lives in this process returns the Stub itself,
         * so calls are plain method calls with no parceling. Any other binder is wrapped in a
         * Proxy that marshals each call.
         */
        public static IFinAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFinAppCallback) {
                return (IFinAppCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Mirrors Proxy.withProcess: a presence int of 0 gives null, and any other value means the
         * parcelable's fields follow. Each case calls it first because Proxy writes the process
         * right after the token.
         */
        private static AppletProcessInfo readProcess(Parcel data) {
            return data.readInt() != 0 ? AppletProcessInfo.CREATOR.createFromParcel(data) : null;
        }

        /**
         * A null binder written by Proxy.binder comes back as null. A remote binder becomes a
         * proxy that calls back into the sender's process.
         */
        private static IpcCallbacks readCallbacks(Parcel data) {
            return IpcCallbacks.Stub.asInterface(data.readStrongBinder());
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query. It carries no token, so
            // it is answered before enforceInterface would try to read one.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 18 go to Binder's default handling, so the switch below only ever
            // sees a code it has a case for.
            if (code < TRANSACTION_getFinAppInfoJson || code > TRANSACTION_updateUserInfo) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads and checks the token that Proxy.start wrote. It must run before any argument
            // is read, because the arguments follow the token in the parcel.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getFinAppInfoJson: {
                    String result = getFinAppInfoJson();
                    // The no-exception header comes before the value because Proxy.call consumes
                    // the header with readException, and the caller then reads the result.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getAppId: {
                    String result = getAppId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getPid: {
                    int result = getPid();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Void cases break instead of returning. They fall through to the shared
                // writeNoException after the switch, so the reply always carries the header that
                // Proxy.call reads.
                case TRANSACTION_onAidlConnected:
                    onAidlConnected();
                    break;
                case TRANSACTION_onAppProcessReady:
                    onAppProcessReady(readProcess(data));
                    break;
                case TRANSACTION_dispatchEvent: {
                    // Reads the process, then appId, then the result string, the same order
                    // dispatchEvent's proxy writes them.
                    AppletProcessInfo process = readProcess(data);
                    String appId = data.readString();
                    dispatchEvent(process, appId, data.readString());
                    break;
                }
                case TRANSACTION_capturePicture: {
                    AppletProcessInfo process = readProcess(data);
                    // Any non-zero int reads as true, and the proxy writes only 1 or 0.
                    boolean flag = data.readInt() != 0;
                    capturePicture(process, flag, PictureCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_invokeApi: {
                    AppletProcessInfo process = readProcess(data);
                    String name = data.readString();
                    String args = data.readString();
                    invokeApi(process, name, args, readCallbacks(data));
                    break;
                }
                case TRANSACTION_evaluateJsOnWeb: {
                    AppletProcessInfo process = readProcess(data);
                    evaluateJsOnWeb(process, readCallbacks(data));
                    break;
                }
                case TRANSACTION_closeApplet:
                    closeApplet(readProcess(data));
                    break;
                case TRANSACTION_moveTaskToFront:
                    moveTaskToFront();
                    break;
                case TRANSACTION_removeAllCookies: {
                    // The boolean result goes back as the int 1 or 0, which the proxy turns back
                    // into a boolean with a non-zero test.
                    boolean result = removeAllCookies(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_requestAppState: {
                    AppletProcessInfo process = readProcess(data);
                    requestAppState(process, readCallbacks(data));
                    break;
                }
                case TRANSACTION_sendEventToService: {
                    AppletProcessInfo process = readProcess(data);
                    String eventId = data.readString();
                    sendEventToService(process, eventId, data.readString());
                    break;
                }
                // Both bridge calls share one layout: process, name, args, an int id, then the
                // callback. Only the method invoked differs, and the code selects it. For example,
                // code 15 reaches sendToServiceJSBridge and code 16 reaches sendToWebJSBridge.
                case TRANSACTION_sendToServiceJSBridge:
                case TRANSACTION_sendToWebJSBridge: {
                    AppletProcessInfo process = readProcess(data);
                    String name = data.readString();
                    String args = data.readString();
                    int id = data.readInt();
                    IpcCallbacks callback = readCallbacks(data);
                    if (code == TRANSACTION_sendToServiceJSBridge) {
                        sendToServiceJSBridge(process, name, args, id, callback);
                    } else {
                        sendToWebJSBridge(process, name, args, id, callback);
                    }
                    break;
                }
                case TRANSACTION_callApi: {
                    AppletProcessInfo process = readProcess(data);
                    String script = data.readString();
                    callApi(process, script, readCallbacks(data));
                    break;
                }
                case TRANSACTION_updateUserInfo: {
                    // This call has no process prefix, so four strings follow the token directly,
                    // in the order updateUserInfo's proxy writes them.
                    String userId = data.readString();
                    String channel = data.readString();
                    String phone = data.readString();
                    updateUserInfo(userId, channel, phone, data.readString());
                    break;
                }
            }
            reply.writeNoException();
            return true;
        }

        /**
         * Wraps a remote binder and holds no other state. Every call builds fresh parcels, so one
         * Proxy can be reused for any number of calls.
         */
        static class Proxy implements IFinAppCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel start() {
                // Parcels come from the framework pool. Each one obtained here is returned by
                // call's finally block, never by the method that built it.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** A null process is written as 0, as aidl writes a null parcelable. */
            private static Parcel withProcess(AppletProcessInfo process) {
                Parcel data = start();
                if (process != null) {
                    data.writeInt(1);
                    process.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return data;
            }

            /** Sends the call and hands back the reply positioned after its exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the transaction synchronous. The caller blocks until the
                    // host's onTransact returns, even for void methods. readException then
                    // rethrows any exception the host recorded in the reply header.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // The caller never receives the reply on failure, so it is recycled here. The
                    // request parcel is recycled in finally on every path, so no caller may touch
                    // data after passing it in.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private void send(int code, Parcel data) throws RemoteException {
                // Void methods discard the reply, but they still wait for it and still surface
                // exceptions the host reported.
                call(code, data).recycle();
            }

            private static IBinder binder(IInterface callback) {
                // A null callback is written as a null binder, which readCallbacks on the host
                // turns back into null.
                return callback != null ? callback.asBinder() : null;
            }

            @Override
            public String getFinAppInfoJson() throws RemoteException {
                Parcel reply = call(TRANSACTION_getFinAppInfoJson, start());
                // call hands over ownership of the reply, so each value-returning method recycles
                // it after reading its single result.
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public String getAppId() throws RemoteException {
                Parcel reply = call(TRANSACTION_getAppId, start());
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public int getPid() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPid, start());
                // The int is read directly after the exception header, matching the Stub's
                // writeInt for this code.
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public void onAidlConnected() throws RemoteException {
                send(TRANSACTION_onAidlConnected, start());
            }

            @Override
            public void onAppProcessReady(AppletProcessInfo finAppProcess) throws RemoteException {
                send(TRANSACTION_onAppProcessReady, withProcess(finAppProcess));
            }

            @Override
            public void dispatchEvent(AppletProcessInfo finAppProcess, String appId, String result) throws RemoteException {
                // The write order (process, appId, result) must match the reads in the
                // dispatchEvent case of onTransact.
                Parcel data = withProcess(finAppProcess);
                data.writeString(appId);
                data.writeString(result);
                send(TRANSACTION_dispatchEvent, data);
            }

            @Override
            public void capturePicture(AppletProcessInfo finAppProcess, boolean flag, PictureCallback callback) throws RemoteException {
                Parcel data = withProcess(finAppProcess);
                // Writes true as 1 and false as 0. The host decodes this with a non-zero test.
                data.writeInt(flag ? 1 : 0);
                data.writeStrongBinder(binder(callback));
                send(TRANSACTION_capturePicture, data);
            }

            @Override
            public void invokeApi(AppletProcessInfo finAppProcess, String name, String args, IpcCallbacks callback) throws RemoteException {
                // The host reads process, name, args and then the callback binder, in this order.
                Parcel data = withProcess(finAppProcess);
                data.writeString(name);
                data.writeString(args);
                data.writeStrongBinder(binder(callback));
                send(TRANSACTION_invokeApi, data);
            }

            @Override
            public void evaluateJsOnWeb(AppletProcessInfo finAppProcess, IpcCallbacks callback) throws RemoteException {
                Parcel data = withProcess(finAppProcess);
                data.writeStrongBinder(binder(callback));
                send(TRANSACTION_evaluateJsOnWeb, data);
            }

            @Override
            public void closeApplet(AppletProcessInfo finAppProcess) throws RemoteException {
                send(TRANSACTION_closeApplet, withProcess(finAppProcess));
            }

            @Override
            public void moveTaskToFront() throws RemoteException {
                send(TRANSACTION_moveTaskToFront, start());
            }

            @Override
            public boolean removeAllCookies(String script) throws RemoteException {
                // No process prefix here: only the single string follows the token, matching the
                // removeAllCookies case, which reads one string.
                Parcel data = start();
                data.writeString(script);
                Parcel reply = call(TRANSACTION_removeAllCookies, data);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void requestAppState(AppletProcessInfo finAppProcess, IpcCallbacks callback) throws RemoteException {
                Parcel data = withProcess(finAppProcess);
                // The callback binder follows the process directly, the same layout
                // evaluateJsOnWeb uses.
                data.writeStrongBinder(binder(callback));
                send(TRANSACTION_requestAppState, data);
            }

            @Override
            public void sendEventToService(AppletProcessInfo finAppProcess, String eventId, String args) throws RemoteException {
                Parcel data = withProcess(finAppProcess);
                // eventId is written before args because the sendEventToService case reads eventId
                // first.
                data.writeString(eventId);
                data.writeString(args);
                send(TRANSACTION_sendEventToService, data);
            }

            /**
             * The shared writer for both bridge calls, so their layouts cannot drift apart. The
             * int id sits between args and the callback, which is where the combined case in
             * onTransact reads it.
             */
            private void sendToBridge(int code, AppletProcessInfo finAppProcess, String name, String args, int id, IpcCallbacks callback) throws RemoteException {
                Parcel data = withProcess(finAppProcess);
                data.writeString(name);
                data.writeString(args);
                data.writeInt(id);
                data.writeStrongBinder(binder(callback));
                send(code, data);
            }

            @Override
            public void sendToServiceJSBridge(AppletProcessInfo finAppProcess, String name, String args, int id, IpcCallbacks callback) throws RemoteException {
                sendToBridge(TRANSACTION_sendToServiceJSBridge, finAppProcess, name, args, id, callback);
            }

            @Override
            public void sendToWebJSBridge(AppletProcessInfo finAppProcess, String name, String args, int id, IpcCallbacks callback) throws RemoteException {
                sendToBridge(TRANSACTION_sendToWebJSBridge, finAppProcess, name, args, id, callback);
            }

            @Override
            public void callApi(AppletProcessInfo finAppProcess, String script, IpcCallbacks callback) throws RemoteException {
                Parcel data = withProcess(finAppProcess);
                // The script string comes before the callback binder, which is the order the
                // callApi case in onTransact reads them.
                data.writeString(script);
                data.writeStrongBinder(binder(callback));
                send(TRANSACTION_callApi, data);
            }

            @Override
            public void updateUserInfo(String userId, String channel, String phone, String memberUserId) throws RemoteException {
                Parcel data = start();
                // Writes userId, channel, phone and memberUserId in the order the updateUserInfo
                // case reads them back. Swapping two writes would silently swap the host's values,
                // since all four are strings.
                data.writeString(userId);
                data.writeString(channel);
                data.writeString(phone);
                data.writeString(memberUserId);
                send(TRANSACTION_updateUserInfo, data);
            }
        }
    }
}
