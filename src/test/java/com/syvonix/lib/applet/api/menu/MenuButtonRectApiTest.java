package com.syvonix.lib.applet.api.menu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.ipc.FinAppAIDLService;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** getMenuButtonBoundingClientRect: the rect of the capsule the applet's floating layer shows. */
@RunWith(RobolectricTestRunner.class)
public class MenuButtonRectApiTest {

    @Test
    public void theCapsulesRectIsAnswered() throws Exception {
        FinAppAIDLService service = Robolectric.buildService(FinAppAIDLService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FinAppAIDLService.class), service.onBind(new Intent()));
        FinAppInfo info = new FinAppInfo();
        info.setAppId("capsule-app");
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:18080",
                "http://127.0.0.1:18080", "/api/v1/mop/", "", "SM"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", new Gson().toJson(info))
                .putExtra("finAppConfig", new Gson().toJson(new FinAppConfig()));
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
        AppHost host = (AppHost) activity.getAppletContainer();
        ApisManager manager = new ApisManager(host, host.getAppletEvents(), host.getFinStoreConfig());
        manager.initialize();

        // The applet's floating layer, with its capsule, is made as the activity is created.
        assertTrue(host.getFloatingView() != null);
        JSONObject rect = new JSONObject(manager.invokeSync(new Event("getMenuButtonBoundingClientRect", "{}", null)));
        assertTrue(rect.toString(), !rect.has("errMsg") && rect.has("width") && rect.has("top") && rect.has("right"));
    }
}
