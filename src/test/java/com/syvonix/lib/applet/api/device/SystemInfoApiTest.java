/*
 * Checks SystemInfoApi both on its own and wired into an ApisManager. The manager needs
 * AppletEvents, which here is a dynamic proxy whose every method returns null, so the test uses
 * only invokeSync. invokeSync returns the API's JSON string, or null when the API answers only
 * through its callback. The host is built for info-app with framework version 2.1.0, which comes
 * back as SDKVersion. Direct invoke calls either return JSON or report through an Answers
 * collector that also keeps the intents started.
 */
package com.syvonix.lib.applet.api.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.model.Event;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The device, window, app and settings facts through the service's API manager, the settings
 * pages it opens, and the calls that have nothing to answer with.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoApiTest {

    private FragmentActivity activity;
    private Host host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "info-app");
        // This framework version is what getSystemInfoSync reports as SDKVersion.
        host.getFinAppInfo().setFrameworkVersion("2.1.0");
    }

    @Test
    public void systemInfoFromTheDevice() throws Exception {
        // Every proxied method returns null, which is enough for the manager to be built and
        // initialized here.
        AppletEvents events = (AppletEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppletEvents.class}, (proxy, method, args) -> null);
        ApisManager manager = new ApisManager(host, events, host.getFinStoreConfig());
        manager.initialize();
        JSONObject info = new JSONObject(manager.invokeSync(new Event("getSystemInfoSync", "{}", null)));
        // The density turns pixels into the dp widths the API reports. For example, 1080 px at
        // density 2.625 is 411.43, which rounds to a screenWidth of 411.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals("getSystemInfoSync:ok", info.getString("errMsg"));
        assertEquals("android", info.getString("platform"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals("2.1.0", info.getString("SDKVersion"));
        assertEquals(Math.round(activity.getResources().getDisplayMetrics().widthPixels / density), info.getInt("screenWidth"));
        // pixelRatio is the display density itself, compared with a tolerance of 0.001.
        assertEquals(density, info.getDouble("pixelRatio"), 0.001);
        assertEquals("getWindowInfo:ok",
                new JSONObject(manager.invokeSync(new Event("getWindowInfo", "{}", null))).getString("errMsg"));
        // A call the API answers only through its callback has no sync answer.
        assertNull(manager.invokeSync(new Event("openAppAuthorizeSetting", "{}", null)));
    }

    @Test
    public void authorizeSettingFollowsThePermissionsGranted() throws Exception {
        SystemInfoApi api = new SystemInfoApi(host);
        // The camera is granted and the microphone denied, so the two fields must differ.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Shadows.shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject setting = new JSONObject(api.invoke("getAppAuthorizeSetting", new JSONObject()));
        assertEquals("authorized", setting.getString("cameraAuthorized"));
        // For the microphone the test only requires a value other than authorized, since it does
        // not pin the exact denied wording.
        assertTrue(setting.getString("microphoneAuthorized"), !"authorized".equals(setting.getString("microphoneAuthorized")));
    }

    @Test
    public void settingsPagesAndTheMissingUserAgent() throws Exception {
        SystemInfoApi api = new SystemInfoApi(host);
        Answers answers = new Answers("openAppAuthorizeSetting");
        api.invoke("openAppAuthorizeSetting", new JSONObject(), answers);
        // The settings page is opened with an intent that Answers captures instead of starting it.
        Intent intent = answers.started.get(0);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        // The details page is for this app, addressed by a package: URI.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertEquals("ok:null", answers.list.get(0));

        // No page shows yet: there is no renderer to ask.
        api.invoke("getRendererUserAgent", new JSONObject(), answers);
        // getRendererUserAgent fails with no data, since no page is showing to ask.
        assertEquals("fail:null", answers.list.get(1));
    }
}
