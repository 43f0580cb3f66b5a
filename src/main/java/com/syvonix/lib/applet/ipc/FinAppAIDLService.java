package com.syvonix.lib.applet.ipc;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;

import java.util.Map;

import com.syvonix.lib.applet.main.FinAppEnv;

/**
 * Bound service that applet hosts connect to. It keeps the callback of each registered host; a
 * host whose process dies is dropped from the list by RemoteCallbackList.
 */
public class FinAppAIDLService extends Service {

    final RemoteCallbackList<IFinAppCallback> callbacks = new RemoteCallbackList<>();

    private final IFinAppAidlServer.Stub binder = new IFinAppAidlServer.Stub() {
        @Override
        public void registerCallback(IFinAppCallback callback) {
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IFinAppCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void finishRunningApplet(String appId) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Activity activity = FinAppEnv.INSTANCE.getAppletActivity(appId);
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            });
        }

        /** The host app sets no transition animations here: the system's are used. */
        @Override
        public Map getActivityTransitionAnim() {
            return null;
        }

        /** The applet was closed from its capsule: it is no longer among the running ones. */
        @Override
        public void onNavigationBarCloseButtonClicked(String appId) {
            if (appId != null) {
                AppletProcessManager.INSTANCE.onAppClose(appId);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        callbacks.kill();
        super.onDestroy();
    }
}
