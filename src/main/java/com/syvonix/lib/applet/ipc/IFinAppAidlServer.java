/*
 * Defines a Binder interface through which a caller in another process drives a service. The
 * caller's Proxy turns each method into a parcel sent under a fixed transaction code, and the
 * service's Stub subclass reads that parcel back in the same order and calls its own
 * implementation of the method. Both ends share the interface token DESCRIPTOR and the code table,
 * so a change to either, or to the order of writes and reads for one method, must be made on both
 * sides together. The fifteen report-event methods travel differently from the rest: their
 * arguments go as one object array, and onTransact routes the whole code range 40 to 54 through
 * onRecord, which casts each element back by position. Callbacks cross as binder objects, and some
 * of them pass through IpcCallbacks.wrap on the way out and IpcCallbacks.unwrap on the way in.
 */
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

    /**
     * Sent as the callback's binder alone, or as a null binder when callback is null; the Stub
     * rebuilds a typed callback with IFinAppCallback.Stub.asInterface before calling this.
     */
    void registerCallback(IFinAppCallback callback) throws RemoteException;

    /**
     * Shares Proxy.send with registerCallback, so on the wire the two differ only in their
     * transaction code.
     */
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

    /** The applet's launch opened (success: the start's callback in the host app gets onSuccess) or failed (its error). */
    void sendFailure(boolean success, String appId, int code, String message) throws RemoteException;

    /**
     * The applet's getUserProfile: the host app's user-profile handler answers for the applet
     * (its FinAppInfo as JSON) through the callback.
     */
    void requestUserProfile(String appId, String finAppInfoJson, IpcCallbacks callback) throws RemoteException;

    /** The user's crypto key for an applet the host's own interface serves (its FinAppInfo as JSON). */
    void getLatestUserKey(String finAppInfoJson, IpcCallbacks.Callback callback) throws RemoteException;

    /** A web-view page's jssdkConfig call (its params as JSON), answered by the host app's applet handler. */
    void getJssdkConfig(String paramJson, IpcCallbacks.Callback callback) throws RemoteException;

    /*
     * Another applet started from an applet (NavigateModuleHandler): by id from the store the
     * caller came from (or the one given), from encrypted start info, or from a QR code; and the
     * way back to the applet that opened it.
     */
    void navigateToApp(String requestType, String appId, String startParamsJson, String extraData, boolean isSingleProcess, boolean isPreload, IpcCallbacks.Callback callback) throws RemoteException;
    /**
     * Like navigateToApp, with two more strings, apiServer and fromAppId, which go on the wire
     * second and fifth; the callback goes through the same wrap and unwrap pair.
     */
    void navigateToAppWithApiServer(String requestType, String apiServer, String appId, String startParamsJson, String fromAppId, String extraData, boolean isSingleProcess, boolean isPreload, IpcCallbacks.Callback callback) throws RemoteException;
    /**
     * Has no callback and returns nothing; the wire holds appId and info, then the two flags as
     * ints.
     */
    void navigateToAppWithInfo(String appId, String info, boolean isSingleProcess, boolean isPreload) throws RemoteException;
    /**
     * Three strings in this order: the app id, the extra data, then fromAppId, with no flags and
     * no callback.
     */
    void navigateBackApp(String appId, String extraData, String fromAppId) throws RemoteException;
    /**
     * The QR code string followed by the two flags, each sent as 1 or 0 and read back as true for
     * any nonzero int.
     */
    void navigateToAppByQrCode(String qrCode, boolean isSingleProcess, boolean isPreload) throws RemoteException;
    /*
     * The applet process's report events (DefaultAppletEventReporter), each recorded by the main
     * process's EventRecorder under the ReportEventStore call of the same arguments.
     */
    void recordAppletShareEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) throws RemoteException;
    /**
     * Page events add pageId and pagePath after the seven shared fields, and onRecord casts them
     * as strings at a[7] and a[8].
     */
    void recordPageShowEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, int type) throws RemoteException;
    /**
     * Carries one more long than recordPageShowEvent, duration, placed between timestamp and type;
     * onRecord reads it as a[10].
     */
    void recordPageHideEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, long duration, int type) throws RemoteException;
    /**
     * Three longs in a row, timestamp, duration and startTime, then path, so on the receiving side
     * a[7] to a[9] must be Long and a[10] a String.
     */
    void recordAppletCloseEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, long duration, long startTime, String path, int type) throws RemoteException;
    void recordApmMonitorEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String eventType, String eventName, long timestamp, String payload, int type) throws RemoteException;
    void recordCustomDataEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, String customData, int type) throws RemoteException;
    void recordAppletHideEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, long duration, String path, int type) throws RemoteException;
    void recordAppletStartFailEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp, int type) throws RemoteException;
    /**
     * The longest event, at thirteen values: timestamp, desc, duration, startType and path sit
     * between the seven shared fields and type, at a[7] through a[11].
     */
    void recordAppletStartEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, String desc, long duration, String startType, String path, int type) throws RemoteException;
    void recordAccessExceptionEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String url, String desc, long timestamp, int type) throws RemoteException;
    void recordSandboxCrashEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp, int type) throws RemoteException;
    /**
     * Ends with frameType rather than type; on the wire it is simply the last Integer, a[11], so
     * the name has no effect on routing.
     */
    void recordPageLoadEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, long duration, int frameType) throws RemoteException;
    void recordElementClickEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) throws RemoteException;
    void recordAppletLaunchEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) throws RemoteException;
    /**
     * Carries recordId where the other nine-value events carry timestamp; both are a Long at a[7],
     * so onRecord handles them the same way.
     */
    void recordAppletShowEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long recordId, int type) throws RemoteException;

    /**
     * Receiving end: a Binder whose onTransact decodes each incoming parcel and calls the matching
     * abstract method, which a concrete subclass in the service supplies. It is also its own
     * IInterface, so a caller in the same process reaches it directly.
     */
    abstract class Stub extends Binder implements IFinAppAidlServer {
        /**
         * Interface token: every proxy call writes it first, and every handled method code checks
         * it with enforceInterface, so both ends must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and form the wire contract with the proxy.
         * They are grouped rather than numbered in declaration order, and each must stay unique,
         * because onTransact tells the methods apart by code alone.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_finishRunningApplet = IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * onActive sits at offset 30, outside every other group, which keeps it clear of the
         * record range that onTransact tests.
         */
        static final int TRANSACTION_onActive = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_getActivityTransitionAnim = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onNavigationBarCloseButtonClicked = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateAppletId = IBinder.FIRST_CALL_TRANSACTION + 5;
        /**
         * The two reply overloads cannot share a code, because the parcel carries no type tag to
         * tell them apart: offset 20 expects an AppletProcessInfo body, and offset 21 expects a
         * single string.
         */
        static final int TRANSACTION_replyProcessInfo = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_replyAppId = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_sessionId = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_killProcess = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_notifyReady = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_sendFailure = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_requestUserProfile = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getLatestUserKey = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getJssdkConfig = IBinder.FIRST_CALL_TRANSACTION + 28;
        /**
         * The proxy sends the navigation codes, offsets 60 to 64, through IpcCallbacks.call rather
         * than through its own transact-and-recycle pattern.
         */
        static final int TRANSACTION_navigateToApp = IBinder.FIRST_CALL_TRANSACTION + 60;
        static final int TRANSACTION_navigateToAppWithApiServer = IBinder.FIRST_CALL_TRANSACTION + 61;
        static final int TRANSACTION_navigateToAppWithInfo = IBinder.FIRST_CALL_TRANSACTION + 62;
        static final int TRANSACTION_navigateBackApp = IBinder.FIRST_CALL_TRANSACTION + 63;
        static final int TRANSACTION_navigateToAppByQrCode = IBinder.FIRST_CALL_TRANSACTION + 64;
        /**
         * Record codes must stay contiguous from offset 40 to 54, with nothing else between them.
         * onTransact hands every code in that span to onRecord, so a non-record method given a
         * code inside it would fall into onRecord's empty default case and never run.
         */
        static final int TRANSACTION_recordAppletShareEvent = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_recordPageShowEvent = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_recordPageHideEvent = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_recordAppletCloseEvent = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_recordApmMonitorEvent = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_recordCustomDataEvent = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_recordAppletHideEvent = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_recordAppletStartFailEvent = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_recordAppletStartEvent = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_recordAccessExceptionEvent = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_recordSandboxCrashEvent = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_recordPageLoadEvent = IBinder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_recordElementClickEvent = IBinder.FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_recordAppletLaunchEvent = IBinder.FIRST_CALL_TRANSACTION + 53;
        static final int TRANSACTION_recordAppletShowEvent = IBinder.FIRST_CALL_TRANSACTION + 54;

        /**
         * attachInterface records this object under DESCRIPTOR, which lets queryLocalInterface in
         * asInterface find it when caller and service share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder into a usable interface. Null yields null; a binder in this process
         * yields the Stub itself, so calls skip parcels entirely; any other binder is wrapped in a
         * Proxy.
         */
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

        /**
         * The Stub is its own binder, so handing asBinder to another process exposes this object's
         * onTransact.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs for each incoming call, and a true return marks the code as handled. Every method
         * branch checks the token before reading arguments, and it writes the no-exception header
         * only after the handler returns.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered with the token itself, and this branch reads
            // nothing from data.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Example: a parcel sent under offset 47 falls inside 40 to 54, so its array goes to
            // onRecord, which calls recordAppletStartFailEvent; offset 30, onActive, fails this
            // test and reaches the switch below.
            if (code >= TRANSACTION_recordAppletShareEvent && code <= TRANSACTION_recordAppletShowEvent) {
                data.enforceInterface(DESCRIPTOR);
                // readArray returns the values with the boxed types the proxy wrote (Integer,
                // Long, Boolean or String), so onRecord can cast them back; the class loader
                // matters only for other types, which the proxy's record calls never write.
                onRecord(code, data.readArray(getClass().getClassLoader()));
                // The header is written after the handler returns, so the caller's readException
                // sees success only once the event has been handed over; an exception thrown by
                // the handler leaves this line unreached.
                reply.writeNoException();
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallback:
                    // Rejects a parcel whose leading token is not DESCRIPTOR and also consumes
                    // that token, so the reads that follow start at the first argument.
                    data.enforceInterface(DESCRIPTOR);
                    // The proxy wrote a raw binder, possibly null, and
                    // IFinAppCallback.Stub.asInterface rebuilds a typed callback from it.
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
                    // The result is computed before the header, so an exception from
                    // getActivityTransitionAnim skips both writes; on success the header comes
                    // before the map because the proxy calls readException before readHashMap.
                    Map anim = getActivityTransitionAnim();
                    reply.writeNoException();
                    reply.writeMap(anim);
                    return true;
                case TRANSACTION_requestUserProfile:
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike in the navigate calls, this callback is passed on as the IpcCallbacks
                    // interface itself, without unwrap, matching a proxy that writes
                    // callback.asBinder() rather than IpcCallbacks.wrap.
                    requestUserProfile(data.readString(), data.readString(),
                            IpcCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_navigateToApp:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the four readString calls take
                    // requestType, appId, startParamsJson and extraData in the order the proxy
                    // wrote them; reordering parameters here without reordering the proxy's writes
                    // would silently swap values.
                    navigateToApp(data.readString(), data.readString(), data.readString(), data.readString(),
                            data.readInt() != 0, data.readInt() != 0,
                            IpcCallbacks.unwrap(IpcCallbacks.Stub.asInterface(data.readStrongBinder())));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_navigateToAppWithApiServer:
                    data.enforceInterface(DESCRIPTOR);
                    // Six strings in proxy order (requestType, apiServer, appId, startParamsJson,
                    // fromAppId, extraData), then the two flags and the callback binder.
                    navigateToAppWithApiServer(data.readString(), data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0,
                            IpcCallbacks.unwrap(IpcCallbacks.Stub.asInterface(data.readStrongBinder())));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_navigateToAppWithInfo:
                    data.enforceInterface(DESCRIPTOR);
                    navigateToAppWithInfo(data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_navigateBackApp:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads appId, extraData and fromAppId, the same order in which
                    // navigateBackApp is declared and written.
                    navigateBackApp(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_navigateToAppByQrCode:
                    data.enforceInterface(DESCRIPTOR);
                    navigateToAppByQrCode(data.readString(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLatestUserKey:
                    data.enforceInterface(DESCRIPTOR);
                    // getLatestUserKey and getJssdkConfig share the string-then-wrapped-callback
                    // shape and differ only in their code and handler.
                    getLatestUserKey(data.readString(), IpcCallbacks.unwrap(IpcCallbacks.Stub.asInterface(data.readStrongBinder())));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getJssdkConfig:
                    data.enforceInterface(DESCRIPTOR);
                    getJssdkConfig(data.readString(), IpcCallbacks.unwrap(IpcCallbacks.Stub.asInterface(data.readStrongBinder())));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // The wire order is the success flag as an int, appId, the int code, then the
                    // message; when success is true, the code and message still travel.
                    sendFailure(data.readInt() != 0, data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateAppletId:
                    data.enforceInterface(DESCRIPTOR);
                    // codeId is read before appId; swapping the proxy's two writes would hand the
                    // handler reversed ids.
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
                    // No null marker comes before the body, because the proxy writes the
                    // AppletProcessInfo fields directly, so CREATOR reads them straight from the
                    // current position.
                    reply(AppletProcessInfo.CREATOR.createFromParcel(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_replyAppId:
                    data.enforceInterface(DESCRIPTOR);
                    // Same method name as the case above but a different code; the code alone
                    // decides which overload runs.
                    reply(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sessionId:
                    data.enforceInterface(DESCRIPTOR);
                    // With getActivityTransitionAnim, this is one of two cases that return a
                    // value; the string follows the header and may be null, which writeString and
                    // readString carry.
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
                    // Unknown codes fall to Binder's own handling, which serves its built-in
                    // system codes and reports any other code as unhandled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** A report event's arguments, as the proxy's record wrote them, handed to its method. */
        private void onRecord(int code, Object[] a) throws RemoteException {
            // Each case casts by position, in the order the proxy's record call listed the values.
            // A cast that does not match the boxed type throws ClassCastException, and the
            // Integer, Long and Boolean casts unbox into the handler's primitive parameters.
            switch (code) {
                case TRANSACTION_recordAppletShareEvent:
                    // Example: recordAppletShareEvent("a", "1", 3, true, "f", "o", "u", 1000L, 2)
                    // arrives as nine values, with a[2] the Integer 3, a[3] the Boolean true, a[7]
                    // the Long 1000 and a[8] the Integer 2.
                    recordAppletShareEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (Integer) a[8]);
                    break;
                case TRANSACTION_recordPageShowEvent:
                    recordPageShowEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[7], (String) a[8], (Long) a[9], (Integer) a[10]);
                    break;
                case TRANSACTION_recordPageHideEvent:
                    recordPageHideEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[7], (String) a[8], (Long) a[9], (Long) a[10], (Integer) a[11]);
                    break;
                case TRANSACTION_recordAppletCloseEvent:
                    // Three Long casts in a row, a[7] to a[9], for timestamp, duration and
                    // startTime, then path as a String at a[10].
                    recordAppletCloseEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (Long) a[8], (Long) a[9], (String) a[10], (Integer) a[11]);
                    break;
                case TRANSACTION_recordApmMonitorEvent:
                    recordApmMonitorEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[7], (String) a[8], (Long) a[9], (String) a[10], (Integer) a[11]);
                    break;
                case TRANSACTION_recordCustomDataEvent:
                    recordCustomDataEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (String) a[8], (Integer) a[9]);
                    break;
                case TRANSACTION_recordAppletHideEvent:
                    recordAppletHideEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (Long) a[8], (String) a[9], (Integer) a[10]);
                    break;
                case TRANSACTION_recordAppletStartFailEvent:
                    recordAppletStartFailEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[7], (Long) a[8], (Integer) a[9]);
                    break;
                case TRANSACTION_recordAppletStartEvent:
                    // Thirteen values: a Long timestamp at a[7], the String desc, a Long duration,
                    // then startType and path as Strings before the final Integer.
                    recordAppletStartEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (String) a[8], (Long) a[9], (String) a[10], (String) a[11], (Integer) a[12]);
                    break;
                case TRANSACTION_recordAccessExceptionEvent:
                    recordAccessExceptionEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[7], (String) a[8], (Long) a[9], (Integer) a[10]);
                    break;
                case TRANSACTION_recordSandboxCrashEvent:
                    recordSandboxCrashEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[7], (Long) a[8], (Integer) a[9]);
                    break;
                case TRANSACTION_recordPageLoadEvent:
                    // The last Integer here is frameType, cast the same way as type in the other
                    // cases.
                    recordPageLoadEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (String) a[7], (String) a[8], (Long) a[9], (Long) a[10], (Integer) a[11]);
                    break;
                case TRANSACTION_recordElementClickEvent:
                    recordElementClickEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (Integer) a[8]);
                    break;
                case TRANSACTION_recordAppletLaunchEvent:
                    recordAppletLaunchEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (Integer) a[8]);
                    break;
                case TRANSACTION_recordAppletShowEvent:
                    // recordId is read from a[7] as a Long, the slot that holds timestamp in the
                    // other nine-value events.
                    recordAppletShowEvent((String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (String) a[4], (String) a[5], (String) a[6], (Long) a[7], (Integer) a[8]);
                    break;
                default:
                    // Reached only if the code table and these cases fall out of step, in which
                    // case the event is dropped without any error reaching the caller.
                    break;
            }
        }

        /**
         * Caller's end: each method writes the token and its arguments into a fresh parcel and
         * sends it through mRemote under the method's code, for Stub.onTransact to read back.
         */
        static class Proxy implements IFinAppAidlServer {
            /**
             * The service's binder as handed to asInterface; every call goes through it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this object, so passing this proxy on hands over
                // the service's binder.
                return mRemote;
            }

            /**
             * Shared by registerCallback and unregisterCallback: it writes only the callback's
             * binder, or null, and waits for the reply.
             */
            private void send(int code, IFinAppCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags of 0 make the call synchronous: transact blocks until the service's
                    // onTransact returns and has filled reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service recorded in the reply; on a plain
                    // no-exception header it returns and the call completes.
                    reply.readException();
                } finally {
                    // Both parcels come from Parcel's pool and go back to it here, even when
                    // transact or readException throws.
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
                    // Read after readException, mirroring the service's writeNoException followed
                    // by writeMap; the returned map is whatever readHashMap builds from that data.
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

            /**
             * Common body for the three single-string calls, reply(String), killProcess and
             * notifyReady; finishRunningApplet, onActive and onNavigationBarCloseButtonClicked
             * write the same shape with their own copies of this code.
             */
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
                    // info must be non-null, because writeToParcel is called on it directly: a
                    // null throws NullPointerException here before anything is sent, and no null
                    // marker is written for the Stub to read.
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
                    // The session id follows the no-exception header, in the order the Stub writes
                    // them.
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
                    // Writes callback.asBinder() directly rather than using IpcCallbacks.wrap,
                    // since the parameter is already an IpcCallbacks interface; a null callback
                    // becomes a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_requestUserProfile, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void navigateToApp(String requestType, String appId, String startParamsJson, String extraData, boolean isSingleProcess, boolean isPreload, IpcCallbacks.Callback callback) throws RemoteException {
                // Only the request parcel is built here; no reply parcel is obtained or recycled
                // in this method, because sending is left to call.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(requestType);
                data.writeString(appId);
                data.writeString(startParamsJson);
                data.writeString(extraData);
                data.writeInt(isSingleProcess ? 1 : 0);
                data.writeInt(isPreload ? 1 : 0);
                // IpcCallbacks.wrap turns the plain Callback into a binder to write, and the Stub
                // side reverses it with unwrap.
                data.writeStrongBinder(IpcCallbacks.wrap(callback));
                call(TRANSACTION_navigateToApp, data);
            }

            @Override
            public void navigateToAppWithApiServer(String requestType, String apiServer, String appId, String startParamsJson, String fromAppId, String extraData, boolean isSingleProcess, boolean isPreload, IpcCallbacks.Callback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(requestType);
                data.writeString(apiServer);
                data.writeString(appId);
                data.writeString(startParamsJson);
                data.writeString(fromAppId);
                data.writeString(extraData);
                data.writeInt(isSingleProcess ? 1 : 0);
                data.writeInt(isPreload ? 1 : 0);
                data.writeStrongBinder(IpcCallbacks.wrap(callback));
                call(TRANSACTION_navigateToAppWithApiServer, data);
            }

            @Override
            public void navigateToAppWithInfo(String appId, String info, boolean isSingleProcess, boolean isPreload) throws RemoteException {
                // Same pattern as navigateToApp without the request type and the callback: appId,
                // then info, then the flags.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(appId);
                data.writeString(info);
                data.writeInt(isSingleProcess ? 1 : 0);
                data.writeInt(isPreload ? 1 : 0);
                call(TRANSACTION_navigateToAppWithInfo, data);
            }

            @Override
            public void navigateBackApp(String appId, String extraData, String fromAppId) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(appId);
                data.writeString(extraData);
                data.writeString(fromAppId);
                call(TRANSACTION_navigateBackApp, data);
            }

            @Override
            public void navigateToAppByQrCode(String qrCode, boolean isSingleProcess, boolean isPreload) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(qrCode);
                data.writeInt(isSingleProcess ? 1 : 0);
                data.writeInt(isPreload ? 1 : 0);
                call(TRANSACTION_navigateToAppByQrCode, data);
            }

            /**
             * Passes mRemote, the code and the filled parcel to IpcCallbacks.call; the navigate
             * methods and getJssdkConfig send through here rather than calling transact
             * themselves.
             */
            private void call(int code, Parcel data) throws RemoteException {
                IpcCallbacks.call(mRemote, code, data);
            }

            @Override
            public void getLatestUserKey(String finAppInfoJson, IpcCallbacks.Callback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(finAppInfoJson);
                    // Wraps the callback as getJssdkConfig does but, unlike it, sends with its own
                    // transact and recycles both parcels here.
                    data.writeStrongBinder(IpcCallbacks.wrap(callback));
                    mRemote.transact(TRANSACTION_getLatestUserKey, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getJssdkConfig(String paramJson, IpcCallbacks.Callback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(paramJson);
                data.writeStrongBinder(IpcCallbacks.wrap(callback));
                call(TRANSACTION_getJssdkConfig, data);
            }

            @Override
            public void sendFailure(boolean success, String appId, int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order Stub.onTransact reads them: the flag as 1 or 0, then
                    // appId, code and message.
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

            /** Writes a report event's arguments as one array and sends them under its code. */
            private void record(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeArray stores the length and then each value with its type, so the
                    // Stub's readArray gets back Integer, Long, Boolean and String objects in the
                    // same order.
                    data.writeArray(args);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void recordAppletShareEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) throws RemoteException {
                // Varargs box the primitives: sequence and type become Integer, isGrayVersion
                // becomes Boolean and timestamp becomes Long, which are the types onRecord casts
                // a[2], a[3], a[7] and a[8] to.
                record(TRANSACTION_recordAppletShareEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, type);
            }

            @Override
            public void recordPageShowEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, int type) throws RemoteException {
                record(TRANSACTION_recordPageShowEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, type);
            }

            @Override
            public void recordPageHideEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, long duration, int type) throws RemoteException {
                record(TRANSACTION_recordPageHideEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, duration, type);
            }

            @Override
            public void recordAppletCloseEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, long duration, long startTime, String path, int type) throws RemoteException {
                // timestamp, duration and startTime are boxed as Long in that order, which matches
                // onRecord's a[7] to a[9].
                record(TRANSACTION_recordAppletCloseEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, duration, startTime, path, type);
            }

            @Override
            public void recordApmMonitorEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String eventType, String eventName, long timestamp, String payload, int type) throws RemoteException {
                record(TRANSACTION_recordApmMonitorEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, eventType, eventName, timestamp, payload, type);
            }

            @Override
            public void recordCustomDataEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, String customData, int type) throws RemoteException {
                record(TRANSACTION_recordCustomDataEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, customData, type);
            }

            @Override
            public void recordAppletHideEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, long duration, String path, int type) throws RemoteException {
                record(TRANSACTION_recordAppletHideEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, duration, path, type);
            }

            @Override
            public void recordAppletStartFailEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp, int type) throws RemoteException {
                record(TRANSACTION_recordAppletStartFailEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, desc, timestamp, type);
            }

            @Override
            public void recordAppletStartEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, String desc, long duration, String startType, String path, int type) throws RemoteException {
                // The argument order here sets the array positions onRecord reads: timestamp at
                // a[7], desc a[8], duration a[9], startType a[10], path a[11] and type a[12].
                record(TRANSACTION_recordAppletStartEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, desc, duration, startType, path, type);
            }

            @Override
            public void recordAccessExceptionEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String url, String desc, long timestamp, int type) throws RemoteException {
                record(TRANSACTION_recordAccessExceptionEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, url, desc, timestamp, type);
            }

            @Override
            public void recordSandboxCrashEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp, int type) throws RemoteException {
                record(TRANSACTION_recordSandboxCrashEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, desc, timestamp, type);
            }

            @Override
            public void recordPageLoadEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, long duration, int frameType) throws RemoteException {
                // frameType goes last, at a[11], where the other twelve-value events put type.
                record(TRANSACTION_recordPageLoadEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, duration, frameType);
            }

            @Override
            public void recordElementClickEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) throws RemoteException {
                record(TRANSACTION_recordElementClickEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, type);
            }

            @Override
            public void recordAppletLaunchEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) throws RemoteException {
                record(TRANSACTION_recordAppletLaunchEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, type);
            }

            @Override
            public void recordAppletShowEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long recordId, int type) throws RemoteException {
                // recordId takes the Long slot a[7], and the array holds nine values, like the
                // share, click and launch events.
                record(TRANSACTION_recordAppletShowEvent, appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, recordId, type);
            }
        }
    }
}
