/*
 * Builds an AppServiceView for a test applet and checks that it runs on WebViewEngine and that
 * loading its service from the package loads HTML carrying the applet's window data. It also
 * checks that calls through the FinJSCore bridge object are answered: synchronous ones by return
 * value, asynchronous ones by a callback script run in the service WebView. setUp prepares the
 * host's context and an initialized ApisManager before creating the service, and once a
 * ServiceApisManager is attached, service-only APIs answer as well.
 */
package com.syvonix.lib.applet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ServiceApisManager;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.webview.IWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The applet's service on the WebView engine (J2V8's library is not there): its page loaded with
 * the window data, and the calls its script makes through the bridge object answered in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEngineTest {

    private Host host;
    private AppServiceView service;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "engine-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        host.getFinContext().init();
        host.getFinContext().setup(false);
        AppletEvents events = host.getAppletEvents();
        ApisManager apis = new ApisManager(host, events, host.getFinStoreConfig());
        apis.initialize();
        // The events object holds the initialized ApisManager before the service is created, so
        // bridge calls can reach the APIs.
        events.setApisManager(apis);
        service = new AppServiceView(host);
    }

    private WebView serviceWebView() {
        // The service's first child wraps the Android WebView that the shadow calls below inspect.
        return (WebView) ((IWebView) service.getChildAt(0)).getWebView();
    }

    /** The answer the service got last: the script run in its WebView. */
    private String lastScript() {
        // Pending main-looper work runs first, so an answer posted as a script has already been
        // evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(serviceWebView()).getLastEvaluatedJavascript();
    }

    private JSBridgeInvoker bridge() {
        // The object the service's script calls, as registered on the WebView under FinJSCore.
        return (JSBridgeInvoker) shadowOf(serviceWebView()).getJavascriptInterface("FinJSCore");
    }

    @Test
    public void webViewEngineRunsTheServiceWithoutJ2V8() {
        assertTrue(service.getJsEngine() instanceof WebViewEngine);
        assertFalse(service.isJ2V8Engine());
        assertFalse(service.isServiceLoading());
    }

    @Test
    public void serviceHtmlLoadsWithItsWindowData() {
        service.loadServiceFromPackage();
        // isServiceLoading turns true once loading starts; it was false right after construction.
        assertTrue(service.isServiceLoading());
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(serviceWebView()).getLastLoadDataWithBaseURL();
        assertTrue(load.baseUrl, load.baseUrl.endsWith("/"));
        assertTrue(load.data, load.data.contains("window.__fcjs_environment = 'miniprogram'"));
        assertTrue(load.data, load.data.contains("\"appId\":\"engine-app\""));
    }

    @Test
    public void bridgeCallsAreAnsweredInTheService() throws Exception {
        // createUDPSocket answers synchronously: its result is the JSON string that invokeHandler
        // returns.
        String sync = bridge().invokeHandler("createUDPSocket", "{\"socketId\":\"u1\"}", 3);
        assertEquals("createUDPSocket:ok", new JSONObject(sync).getString("errMsg"));

        // getSetting answers later, through a script that calls
        // ServiceJSBridge.invokeCallbackHandler with the same callback id, 4.
        bridge().invokeHandler("getSetting", "{}", 4);
        String answer = lastScript();
        assertTrue(answer, answer.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(4,{"));
        assertTrue(answer, answer.contains("getSetting:ok"));
    }

    @Test
    public void unknownEventAndBadArgumentsAreAnswered() throws Exception {
        // An unknown API name gets a "fail not supported" answer under its callback id.
        bridge().invokeHandler("noSuchApi", "{}", 5);
        assertEquals("javascript:ServiceJSBridge.invokeCallbackHandler(5,{\"errMsg\":\"noSuchApi:fail not supported\"})",
                lastScript());

        // Arguments that are not a JSON object reach the API as empty ones.
        bridge().invokeHandler("getSetting", "not json", 6);
        String answer = lastScript();
        assertTrue(answer, answer.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(6,{"));
        assertTrue(answer, answer.contains("getSetting:ok"));
    }

    @Test
    public void serviceReachesItsOwnApisOnceAttached() throws Exception {
        // Before attachServiceApi, setStorageSync returns null; afterwards it answers ok, and APIs
        // of the general manager still answer.
        assertNull(bridge().invokeHandler("setStorageSync", "{\"key\":\"k\",\"data\":\"v\"}", 7));
        ServiceApisManager serviceApis = new ServiceApisManager(host, host.getAppletEvents(), host.getFinStoreConfig());
        serviceApis.initialize();
        host.attachServiceApi(serviceApis, host.getAppletEvents().getApisManager(), service);
        assertEquals("setStorageSync:ok",
                new JSONObject(bridge().invokeHandler("setStorageSync", "{\"key\":\"k\",\"data\":\"v\"}", 8)).getString("errMsg"));
        assertEquals("createUDPSocket:ok",
                new JSONObject(bridge().invokeHandler("createUDPSocket", "{\"socketId\":\"u2\"}", 9)).getString("errMsg"));
    }
}
