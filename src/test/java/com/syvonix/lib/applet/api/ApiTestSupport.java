package com.syvonix.lib.applet.api;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.ComponentHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.sdk.component.ComponentCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The applet host the API tests run on, and a callback that records the answers. */
public final class ApiTestSupport {

    private ApiTestSupport() {
    }

    public static Host host(FragmentActivity activity, String appId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppTitle("Test applet");
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080",
                "http://127.0.0.1:18080", "/api/v1/mop/", "", "SM"));
        return new ComponentHost(activity, info, false, false, null, null, "{}", "{}", new ComponentCallback() {
            @Override
            public void onContentLoaded() {
            }

            @Override
            public void onContentSizeChanged(int width, int height) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    /** Records each answer as "ok:", "fail:" or "cancel:" and the result. */
    public static final class Answers implements ICallback {
        public final List<String> list = new ArrayList<>();
        public final List<Intent> started = new ArrayList<>();
        private final Event event;

        public Answers(String name) {
            event = new Event(name, "{}", "1");
        }

        @Override
        public Event getEvent() {
            return event;
        }

        @Override
        public void onSuccess(JSONObject result) {
            list.add("ok:" + result);
        }

        @Override
        public void onFail(JSONObject result) {
            list.add("fail:" + result);
        }

        @Override
        public void onFail() {
            list.add("fail:null");
        }

        @Override
        public void onCancel(JSONObject result) {
            list.add("cancel:" + result);
        }

        @Override
        public void onCancel() {
            list.add("cancel:null");
        }

        @Override
        public void startActivity(Intent intent) {
            started.add(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            started.add(intent);
        }
    }
}
