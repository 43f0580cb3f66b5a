/*
 * Creates an applet home activity, wires a new ApisManager to its AppHost's applet events and
 * store config, and calls getMenuButtonBoundingClientRect synchronously. The answer must be a JSON
 * rect with width, top and right and no errMsg.
 */
package com.syvonix.lib.applet.api.menu;

import static org.junit.Assert.assertTrue;


import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getMenuButtonBoundingClientRect: the rect of the capsule the applet's floating layer shows. */
@RunWith(RobolectricTestRunner.class)
public class MenuButtonRectApiTest {

    @Test
    public void theCapsulesRectIsAnswered() throws Exception {
        FinAppHomeActivity activity = ApiTestSupport.home("capsule-app", FinAppInfo.PROJECT_APPLET);
        AppHost host = (AppHost) activity.getAppletContainer();
        // The manager is built from the same AppHost that owns the floating layer, so the API
        // measures the capsule the activity already created.
        ApisManager manager = new ApisManager(host, host.getAppletEvents(), host.getFinStoreConfig());
        manager.initialize();

        // The applet's floating layer, with its capsule, is made as the activity is created.
        assertTrue(host.getFloatingView() != null);
        // invokeSync returns the answer as a JSON string; the Event's third argument, a string id
        // in the asynchronous tests, is null here.
        JSONObject rect = new JSONObject(manager.invokeSync(new Event("getMenuButtonBoundingClientRect", "{}", null)));
        assertTrue(rect.toString(), !rect.has("errMsg") && rect.has("width") && rect.has("top") && rect.has("right"));
    }
}
