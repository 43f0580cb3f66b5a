/*
 * Launches applets from a local store through the support helper, feeds the service script's start
 * and ready reports, and then plays the page's DOMContentLoaded report through the WebView's
 * "FinJSCore" interface. Each test starts its own store with the files its package holds; @After
 * stops it and clears the used-applet store the launches write into. The tests check the first
 * page, the launch report sent to the store, the start callback, and the page error state on
 * repeated starts.
 */
package com.syvonix.lib.applet.main.launch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppManager;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.state.AppletStateManager;
import com.syvonix.lib.applet.main.state2.LaunchState;
import com.syvonix.lib.applet.main.state2.PageErrorState;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An applet launched from the store as the SDK starts it: its package unpacks, its service loads, and
 * the service script's start and ready reports open its first page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletLaunchStateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;

    @After
    public void stopStore() {
        server.stop();
        StoreManager.Companion.getOrCreateInstance(app, true).getUsedAppletStore().clearDefault();
    }

    @Test
    public void theServiceScriptsReportsOpenTheFirstPageAndTheLaunchIsRecorded() throws Exception {
        // The package holds service.html and the first page, so the launch can open it.
        server = ApiTestSupport.startStore("launched", "service.html", "pages/index/index.html");
        // The last report to this store is an interval back: the launch's record goes out at once.
        app.getSharedPreferences("fin_applet_persistent_values", 0).edit().putLong(server.baseUrl() + "_lastReportTime", 1L).commit();
        AppHost host = ApiTestSupport.launch("launched");
        // ONE_PAGE_APP's start and ready reports open pages/index/index and put its view into the
        // content layout.
        ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        PageCore page = host.getPageManager().getCurrentPage().getPageCore();
        assertEquals("pages/index/index", page.getPath());
        assertTrue(host.getContentLayout().getChildCount() > 0);

        // The page's script reports its DOM loaded: the launch ends and is recorded.
        WebView pageView = (WebView) page.getPageWebView().getWebView();
        ((JSBridgeInvoker) shadowOf(pageView).getJavascriptInterface("FinJSCore"))
                .publishHandler("DOMContentLoaded", "{}", "[" + page.getPageWebView().getViewId() + "]");
        AppletStateManager states = host.getAppletEvents().getFinAppletStateManager();
        // The report goes out after its delay on the main thread.
        for (int i = 0; i < 30 && server.lastBodies.get("runtime/data-report/apm/private") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // The applet stays in LaunchState once the report is sent.
        assertTrue(states.getCurrentState() instanceof LaunchState);
        JsonObject report = server.lastBodies.get("runtime/data-report/apm/private");
        assertEquals("applet_start", report.getAsJsonObject("record").getAsJsonArray("events").get(0)
                .getAsJsonObject().get("event_name").getAsString());
        // The launch also lands in the used-applet list, which @After clears.
        assertEquals("launched", new FinAppManager(app, FinAppClient.getFinAppConfig()).getUsedApplets().get(0).getId());
    }

    @Test
    public void theStartsCallbackHearsOfSuccessOnceTheFirstPageOpens() throws Exception {
        server = ApiTestSupport.startStore("called", "service.html", "pages/index/index.html");
        // The SDK-key check refuses every start: the callback is kept as a start keeps it once its check passed.
        List<String> said = new ArrayList<>();
        // Puts the callback into FinAppManager's private map, keyed by app id, through reflection.
        Field callbacks = FinAppManager.class.getDeclaredField("appletCallbacks");
        callbacks.setAccessible(true);
        ((Map<String, FinCallback<?>>) callbacks.get(FinAppClient.INSTANCE.getFinAppManager$ixy())).put("called", new FinCallback<Object>() {
            public void onSuccess(Object result) { said.add("ok"); }
            public void onError(int code, String error) { said.add(code + ":" + error); }
            public void onProgress(int status, String info) { }
        });
        AppHost host = ApiTestSupport.launch("called");
        ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        // The service's reports alone do not call the callback.
        assertTrue("not before the page opens", said.isEmpty());
        PageCore page = host.getPageManager().getCurrentPage().getPageCore();
        ((JSBridgeInvoker) shadowOf((WebView) page.getPageWebView().getWebView()).getJavascriptInterface("FinJSCore"))
                .publishHandler("DOMContentLoaded", "{}", "[" + page.getPageWebView().getViewId() + "]");
        ApiTestSupport.awaitMain(() -> !said.isEmpty());
        // The callback is called once, with success.
        assertEquals(Collections.singletonList("ok"), said);
    }

    @Test
    public void aFirstPageMissingFromThePackageEndsInThePageErrorStateAtEachStart() throws Exception {
        // The package lacks pages/index/index.html, so the first page cannot load.
        server = ApiTestSupport.startStore("broken", "service.html");
        for (int start = 0; start < 2; start++) {
            AppHost host = ApiTestSupport.launch("broken");
            ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
            AppletStateManager states = host.getAppletEvents().getFinAppletStateManager();
            ApiTestSupport.awaitMain(() -> states.getCurrentState() instanceof PageErrorState);
            // Finishing the activity ends this start before the next one.
            host.getActivity().finish();
        }
        // The second start ran on the stored copy.
        assertEquals(1, server.requests.stream().filter(path -> path.equals("/files/applets/broken/broken.zip")).count());
    }
}
