/*
 * Runs the main-process side of the applet IPC. A bound service's binder lets applet processes and
 * hosts register callbacks and report process creation, readiness, activity and closing to
 * AppletProcessManager. Through the same binder they can ask for applets to be started, finished
 * or brought forward, fetch a user profile or jssdk config, and record analytics events. Work that
 * touches activities or the applet manager is posted to the main looper, because binder calls may
 * arrive off the main thread. Once a process has reported itself and been marked ready, in either
 * order, every registered callback gets onAppProcessReady.
 */
package com.syvonix.lib.applet.ipc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.Map;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.json.JSONException;
import org.json.JSONObject;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.common.EventRecordersKt;

/**
 * Bound service that applet hosts connect to. It keeps the callback of each registered host; a
 * host whose process dies is dropped from the list by RemoteCallbackList.
 */
public class FinAppAIDLService extends Service {

    /**
     * Starts an applet for another applet, on the main thread, as the SDK starts any (the SDK's
     * start checks stay in force); its answer goes back to the caller when there is one.
     */
    void startApplet(IFinAppletRequest request, boolean isSingleProcess, IpcCallbacks.Callback callback) {
        request.setSingleProcess(isSingleProcess);
        if (!FinAppClient.getInitSuccess()) {
            if (callback != null) {
                // Without a successful SDK init the start is refused: a caller with a callback
                // gets code 11012 and the not-initialized message, and nothing is posted.
                callback.onFailure(11012, getString(R.string.fin_applet_error_code_sdk_not_init));
            }
            return;
        }
        // Adapts the IPC callback to a FinCallback: success passes the result string, errors pass
        // the code and message, and progress reports are dropped. With no caller callback, answer
        // stays null and the start runs with no answer.
        FinCallback<String> answer = callback == null ? null : new FinCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String error) {
                callback.onFailure(code, error);
            }

            @Override
            public void onProgress(int status, String info) {
            }
        };
        // Posted to the main looper because this may run on a binder thread; the service itself is
        // the context passed to startApplet.
        new Handler(Looper.getMainLooper()).post(() ->
                FinAppClient.INSTANCE.getFinAppManager$ixy().startApplet(this, request, answer, null));
    }

    /**
     * Keyed by each callback's binder; notifyProcessReady broadcasts over it and onDestroy kills
     * it.
     */
    final RemoteCallbackList<IFinAppCallback> callbacks = new RemoteCallbackList<>();

    private final IFinAppAidlServer.Stub binder = new IFinAppAidlServer.Stub() {
        @Override
        public void registerCallback(IFinAppCallback callback) {
            // Null callbacks are ignored rather than handed to RemoteCallbackList.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IFinAppCallback callback) {
            if (callback != null) {
                // Unregistering a callback that was never registered has no effect.
                callbacks.unregister(callback);
            }
        }

        @Override
        public void finishRunningApplet(String appId) {
            // The activity is finished on the main thread; an applet with no activity, or one
            // already finishing, is left alone.
            new Handler(Looper.getMainLooper()).post(() -> {
                Activity activity = FinAppEnv.INSTANCE.getAppletActivity(appId);
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            });
        }

        @Override
        public void onActive(String appId) {
            // This only reorders AppletProcessManager's list; nothing is brought to the front
            // here.
            AppletProcessManager.INSTANCE.onAppActive(appId);
        }

        /** The host app sets no transition animations here: the system's are used. */
        @Override
        public Map getActivityTransitionAnim() {
            return null;
        }

        /** The applet was closed from its capsule: it is no longer among the running ones. */
        @Override
        public void onNavigationBarCloseButtonClicked(String appId) {
            // A null app id is ignored.
            if (appId != null) {
                AppletProcessManager.INSTANCE.onAppClose(appId);
            }
        }

        @Override
        public void reply(AppletProcessInfo info) {
            // The process info is stored first. If notifyReady already came for this app id, the
            // ready broadcast goes out now; otherwise notifyReady sends it later. For example, if
            // notifyReady arrives before this reply, onAppReady finds no info and returns null, so
            // this branch sends the broadcast.
            AppletProcessManager.INSTANCE.onAppCreate(info);
            if (AppletProcessManager.INSTANCE.isReady(info.appId)) {
                notifyProcessReady(info);
            }
        }

        @Override
        public void reply(String appId) {
            // This overload ends the applet's record: both its process info and its ready mark are
            // removed.
            AppletProcessManager.INSTANCE.onAppClose(appId);
        }

        @Override
        public String sessionId() {
            // Lets an applet process compare the sessionId that its launch intent carried with
            // this run's sessionId.
            return AppletProcessManager.INSTANCE.getSessionId();
        }

        @Override
        public void killProcess(String appId) {
            // The info is read before onAppClose removes it; reading it afterwards would give null
            // and kill nothing.
            AppletProcessInfo info = AppletProcessManager.INSTANCE.getProcessInfo(appId);
            AppletProcessManager.INSTANCE.onAppClose(appId);
            // The pid check keeps a record that names this process from killing the service's own
            // process.
            if (info != null && info.pid != Process.myPid()) {
                Process.killProcess(info.pid);
            }
        }

        @Override
        public void notifyReady(String appId) {
            // Marks the app ready and returns its info if the process has already reported; if
            // not, reply(AppletProcessInfo) sends the broadcast once the process reports.
            AppletProcessInfo info = AppletProcessManager.INSTANCE.onAppReady(appId);
            if (info != null) {
                notifyProcessReady(info);
            }
        }

        /** A start by code id found its applet: its callback now waits under the app id. */
        @Override
        public void updateAppletId(String codeId, String appId) {
            // Posted to the main thread like the other applet-manager calls, so the manager is
            // used from one thread.
            new Handler(Looper.getMainLooper()).post(() ->
                    FinAppClient.INSTANCE.getFinAppManager$ixy().updateAppletId(codeId, appId));
        }

        /** An applet's launch opened (success) or failed: the callback its start left waits no longer. */
        @Override
        public void sendFailure(boolean success, String appId, int code, String message) {
            // Only a process where the SDK was started holds the starts' callbacks.
            if (FinAppClient.getInitSuccess()) {
                // When success is true, onAppletSuccess is called; otherwise the code and message
                // go to onAppletLoadFail.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (success) {
                        FinAppClient.INSTANCE.getFinAppManager$ixy().onAppletSuccess(appId);
                    } else {
                        FinAppClient.INSTANCE.getFinAppManager$ixy().onAppletLoadFail(appId, code, message);
                    }
                });
            }
        }

        /**
         * The host app's user-profile handler (FinAppConfig's class name) answers with the user's
         * profile; with no handler, or none that can be made, the call fails.
         */
        @Override
        public void requestUserProfile(String appId, String finAppInfoJson, IpcCallbacks callback) {
            // The config may be null, in which case a null class name is passed to getInstance.
            FinAppConfig config = FinAppClient.getFinAppConfig();
            IUserProfileHandler handler = IUserProfileHandler.Companion.getInstance(
                    config != null ? config.getGetUserProfileHandlerClass() : null);
            try {
                // The handler check is inside the try because callback.onError is a binder call
                // that can throw RemoteException.
                if (handler == null) {
                    callback.onError(-1, "no user profile handler");
                    return;
                }
                // The applet info arrives as JSON text and is rebuilt with the shared Gson
                // instance before the handler sees it.
                FinAppInfo info = CommonKt.getGSon().fromJson(finAppInfoJson, FinAppInfo.class);
                handler.getUserProfileWithAppletInfo(FinAppAIDLService.this, info, new IUserProfileHandler.UserProfileCallback() {
                    @Override
                    public void onSuccess(JSONObject userProfile) {
                        // Each answer is its own binder call, so its RemoteException is caught
                        // here instead of reaching the handler.
                        try {
                            // A null profile is sent as a null string, not as the text "null".
                            callback.onSuccess(userProfile != null ? userProfile.toString() : null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errmsg) {
                        try {
                            callback.onError(-1, errmsg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * The host's local-interface handler (ILocalInterfaceAppletHandler) serves applet and
         * framework packages only, no user keys: the call fails.
         */
        @Override
        public void navigateToApp(String requestType, String appId, String startParamsJson, String extraData,
                                  boolean isSingleProcess, boolean isPreload, IpcCallbacks.Callback callback) {
            // Same as navigateToAppWithApiServer, with null apiServer and fromAppId.
            navigateToAppWithApiServer(requestType, null, appId, startParamsJson, null, extraData, isSingleProcess, isPreload, callback);
        }

        @Override
        public void navigateToAppWithApiServer(String requestType, String apiServer, String appId, String startParamsJson,
                                               String fromAppId, String extraData, boolean isSingleProcess,
                                               boolean isPreload, IpcCallbacks.Callback callback) {
            // Only requestType "LOCAL_INTERFACE" builds a local-interface request; any other
            // value, null included, builds an app-id request. Calling equals on the literal keeps
            // a null requestType from throwing.
            IFinAppletRequest request = "LOCAL_INTERFACE".equals(requestType)
                    ? IFinAppletRequest.fromLocalInterface(apiServer, appId)
                    : IFinAppletRequest.fromAppId(apiServer, appId);
            // startParamsJson is read with Gson into StartParams; null or empty text gives null.
            request.setStartParams(CommonKt.getGSon().fromJson(startParamsJson, FinAppInfo.StartParams.class));
            // Extra data is parsed, into a plain Map, only when it is non-empty.
            if (extraData != null && !extraData.isEmpty()) {
                request.setExtraData(CommonKt.getGSon().fromJson(extraData, Map.class));
            }
            startApplet(request, isSingleProcess, callback);
        }

        @Override
        public void navigateToAppWithInfo(String appId, String info, boolean isSingleProcess, boolean isPreload) {
            // Starts without a callback, so the caller hears nothing of success or failure.
            startApplet(IFinAppletRequest.fromDecrypt(info), isSingleProcess, null);
        }

        @Override
        public void navigateToAppByQrCode(String qrCode, boolean isSingleProcess, boolean isPreload) {
            // Like the start from decrypted info, this runs with no answer back to the caller.
            startApplet(IFinAppletRequest.fromQrCode(qrCode), isSingleProcess, null);
        }

        /** The applet that opened appId comes to the front again (appId's own container closes itself). */
        @Override
        public void navigateBackApp(String appId, String extraData, String fromAppId) {
            // Looks up the opener's activity by fromAppId and moves its whole task forward, unless
            // that activity is gone or finishing.
            new Handler(Looper.getMainLooper()).post(() -> {
                Activity from = FinAppEnv.INSTANCE.getAppletActivity(fromAppId);
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // getSystemService can return null, which is why the manager is checked.
                if (from != null && !from.isFinishing() && manager != null) {
                    manager.moveTaskToFront(from.getTaskId(), 0);
                }
            });
        }

        @Override
        public void getLatestUserKey(String finAppInfoJson, IpcCallbacks.Callback callback) {
            // Fails every time with -1, without looking at the applet info.
            callback.onFailure(-1, "the local interface serves no user key");
        }

        /** The host app's applet handler answers a web-view page's jssdkConfig; unparsable params fail. */
        @Override
        public void getJssdkConfig(String paramJson, IpcCallbacks.Callback callback) {
            JSONObject param;
            try {
                // Bad JSON fails with the parser's own message; for example, an empty string
                // throws and is answered with -1.
                param = new JSONObject(paramJson);
            } catch (JSONException e) {
                callback.onFailure(-1, e.getMessage());
                return;
            }
            // A cancel is passed through as onCancel, separate from the -1 failure.
            FinAppClient.getAppletHandler().getJSSDKConfig(param, new IAppletHandler.IAppletCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    callback.onSuccess(result != null ? result.toString() : null);
                }

                @Override
                public void onFailure() {
                    // The handler's failure carries no detail, so the caller gets a fixed message
                    // with -1.
                    callback.onFailure(-1, "jssdkConfig failed");
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        }

        @Override
        public void recordAppletShareEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) {
            // Each record method passes all its arguments unchanged to the event recorder, and the
            // recorder method differs per event type, so a new event type needs its own pairing
            // here.
            EventRecordersKt.getEventRecorder().insertEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, type);
        }

        @Override
        public void recordPageShowEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, int type) {
            // Page show and hide events add pageId and pagePath; the hide event also carries a
            // duration.
            EventRecordersKt.getEventRecorder().insertFullEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, type);
        }

        @Override
        public void recordPageHideEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, long duration, int type) {
            EventRecordersKt.getEventRecorder().insertTimedFullEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, duration, type);
        }

        @Override
        public void recordAppletCloseEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, long duration, long startTime, String path, int type) {
            EventRecordersKt.getEventRecorder().insertTimedEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, duration, startTime, path, type);
        }

        @Override
        public void recordApmMonitorEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String eventType, String eventName, long timestamp, String payload, int type) {
            // APM events carry eventType, eventName and a payload string.
            EventRecordersKt.getEventRecorder().insertFullPathEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, eventType, eventName, timestamp, payload, type);
        }

        @Override
        public void recordCustomDataEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, String customData, int type) {
            EventRecordersKt.getEventRecorder().insertPathEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, customData, type);
        }

        @Override
        public void recordAppletHideEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, long duration, String path, int type) {
            EventRecordersKt.getEventRecorder().insertSizedEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, duration, path, type);
        }

        @Override
        public void recordAppletStartFailEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp, int type) {
            EventRecordersKt.getEventRecorder().insertLabeledEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, desc, timestamp, type);
        }

        @Override
        public void recordAppletStartEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, String desc, long duration, String startType, String path, int type) {
            EventRecordersKt.getEventRecorder().insertDetailedEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, desc, duration, startType, path, type);
        }

        @Override
        public void recordAccessExceptionEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String url, String desc, long timestamp, int type) {
            // Access-exception and sandbox-crash events use the recorder's update methods rather
            // than its insert methods.
            EventRecordersKt.getEventRecorder().updateFullEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, url, desc, timestamp, type);
        }

        @Override
        public void recordSandboxCrashEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String desc, long timestamp, int type) {
            EventRecordersKt.getEventRecorder().updateLabeledEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, desc, timestamp, type);
        }

        @Override
        public void recordPageLoadEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp, long duration, int frameType) {
            EventRecordersKt.getEventRecorder().updateTimedFullEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, duration, frameType);
        }

        @Override
        public void recordElementClickEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) {
            EventRecordersKt.getEventRecorder().deleteEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, type);
        }

        @Override
        public void recordAppletLaunchEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long timestamp, int type) {
            EventRecordersKt.getEventRecorder().updateEvent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, timestamp, type);
        }

        @Override
        public void recordAppletShowEvent(String appletId, String appletVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long recordId, int type) {
            // Show events pass a recordId where the others pass a timestamp.
            EventRecordersKt.getEventRecorder().markEventSent(appletId, appletVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, recordId, type);
        }
    };

    /** Tells every registered host that the applet's process is ready. */
    private synchronized void notifyProcessReady(AppletProcessInfo info) {
        // beginBroadcast takes a snapshot of the live callbacks and must be paired with
        // finishBroadcast, hence the finally block. A second beginBroadcast before finishing
        // throws, and the synchronized method prevents that.
        int count = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                // A failing host is skipped so the rest still hear that the process is ready.
                try {
                    callbacks.getBroadcastItem(i).onAppProcessReady(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same binder instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregisters every callback so that none is held beyond the service's life.
        callbacks.kill();
        super.onDestroy();
    }
}
