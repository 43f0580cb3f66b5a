/*
 * Launches FinAppHomeActivity for an applet served by a local store and waits for its service
 * bridge. It then makes location calls as the service script would, through JSBridgeInvoker. A
 * reply is read as the last JavaScript evaluated on the service WebView, so each helper idles the
 * looper and returns that string. Fixes are fed to the shadowed LocationManager, and scope dialogs
 * are answered by clicking a button on the latest AlertDialog. After each test the store server is
 * stopped and the default entry of the used-applet store is cleared.
 */
package com.syvonix.lib.applet.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.storeserver.StoreServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The location calls of an applet launched from the store, through the service bridge, with fixes given
 * to the device's location manager: a single fix, updates until stopped, paused or closed, a refused scope.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationApiTest {

    /**
     * This is the shadow of the application's LocationManager; fixes simulated on it reach the
     * listeners the applet registered.
     */
    private final ShadowLocationManager device = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    private StoreServer server;
    private JSBridgeInvoker service;
    private WebView serviceView;

    @After
    public void stopStore() {
        server.stop();
        StoreManager.Companion.getOrCreateInstance(RuntimeEnvironment.getApplication(), true).getUsedAppletStore().clearDefault();
    }

    private ActivityController<FinAppHomeActivity> launch(String appId) throws Exception {
        // The store serves the applet with service.html and one page.
        server = ApiTestSupport.startStore(appId, "service.html", "pages/index/index.html");
        ActivityController<FinAppHomeActivity> applet = ApiTestSupport.launchActivity(appId);
        AppHost host = (AppHost) applet.get().getAppletContainer();
        // Waits until the service is ready for the one-page app and returns the bridge used to
        // send calls.
        service = ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        // The app service's first child is the IWebView whose WebView receives the replies.
        serviceView = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        return applet;
    }

    /** The call as the service script sends it; what the service was sent last. */
    private String call(String event, String params, int callbackId) throws Exception {
        // callbackId is the number the reply carries in invokeCallbackHandler.
        service.invokeHandler(event, params, callbackId);
        return idle();
    }

    private String idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newest script is returned, so an earlier reply sent in the same idle is not
        // seen.
        return shadowOf(serviceView).getLastEvaluatedJavascript();
    }

    /** The user's answer to the scope dialog; what the service was sent last. */
    private String scope(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return idle();
    }

    /** A network fix outside China (no GCJ02 shift), each more accurate than the last; what the service was sent last. */
    private String fix(double latitude) {
        // the clients take a fix a second at most
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Network fixes sit outside China, so no GCJ02 shift is applied.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(2.5);
        // Accuracy is 50 - 10 * latitude: latitude 1 gives 40 and latitude 2 gives 30, as in the
        // expected reply.
        fix.setAccuracy((float) (50 - latitude * 10));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        device.simulateLocation(fix);
        return idle();
    }

    private static String answer(int callbackId, String json) {
        // The callback script carries the call's id followed by the JSON reply.
        return "javascript:ServiceJSBridge.invokeCallbackHandler(" + callbackId + "," + json + ")";
    }

    @Test
    public void getLocationAnswersWithAFixAndARefusedScopeFailsTheCall() throws Exception {
        launch("location-fix-app");
        // Asking for a location raises the scope dialog. Once it is allowed, the fix at latitude 1
        // answers with coordType gcj02 and the coordinates unchanged.
        call("getLocation", "{\"type\":\"gcj02\"}", 1);
        scope(DialogInterface.BUTTON_POSITIVE);
        assertEquals(answer(1, "{\"coordType\":\"gcj02\",\"latitude\":1,\"longitude\":2.5,\"accuracy\":40,\"altitude\":0,"
                + "\"speed\":0,\"verticalAccuracy\":0,\"horizontalAccuracy\":40,\"errMsg\":\"getLocation:ok\"}"), fix(1));

        call("startLocationUpdateBackground", "{}", 2);
        // Declining the dialog fails the background update with "auth deny".
        assertEquals(answer(2, "{\"errMsg\":\"startLocationUpdateBackground:fail auth deny\"}"), scope(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void updatesReachTheServiceWhileTheAppletRunsUntilStoppedOrClosed() throws Exception {
        ActivityController<FinAppHomeActivity> applet = launch("location-update-app");
        // A stop before any start fails with "not enabled".
        assertEquals(answer(1, "{\"errMsg\":\"stopLocationUpdate:fail location update not enabled\"}"),
                call("stopLocationUpdate", "{}", 1));
        call("startLocationUpdate", "{}", 2);
        assertEquals(answer(2, "{\"errMsg\":\"startLocationUpdate:ok\"}"), scope(DialogInterface.BUTTON_POSITIVE));
        // Each of the two fixes reaches the service as onLocationChange carrying its own latitude.
        for (int latitude = 1; latitude <= 2; latitude++) {
            String sent = fix(latitude);
            assertTrue(sent, sent.contains("onLocationChange") && sent.contains("\"latitude\":" + latitude + ","));
        }
        // paused, the applet stops locating; resumed, it locates again
        applet.pause();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        applet.resume();
        assertFalse(device.getLocationUpdateListeners().isEmpty());
        // After the stop, the device holds no location listeners.
        assertEquals(answer(3, "{\"errMsg\":\"stopLocationUpdate:ok\"}"), call("stopLocationUpdate", "{}", 3));
        assertTrue(device.getLocationUpdateListeners().isEmpty());

        // closed, its updates and a single fix still sought stop
        call("startLocationUpdate", "{}", 4);
        call("getLocation", "{}", 5);
        // Closing the applet removes the listeners left by both the update and the pending single
        // fix.
        applet.pause().stop().destroy();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }
}
