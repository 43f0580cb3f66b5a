/*
 * Checks when the applet's vConsole is offered and how it runs. The first two tests use a bare
 * FragmentActivity with a host for console-app: enabling needs both the framework's console.js on
 * disk and debug mode, and the initVConsole API answers fail or ok to a proxy engine. The third
 * test launches a debug applet from a local store. It then follows the console's button, its web
 * view, the logs the service publishes to it, and the console's own hide call.
 */
package com.syvonix.lib.applet.page.view.vconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.debug.DebugConfig;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.launch2.ServiceLoadState;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.storeserver.StoreServer;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The applet's vConsole: offered to a debug-mode applet whose framework has the console script,
 * its button opens the console, and the console's own hide call brings the button back.
 */
@RunWith(RobolectricTestRunner.class)
public class VConsoleTest {

    private FragmentActivity activity;
    /**
     * Built fresh in setUp for console-app with framework version 1.0.0. Its store name and
     * version pick the framework directory that the console script is written to.
     */
    private Host host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "console-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
    }

    /**
     * Writes the script for the setUp host's app info.
     */
    private void writeConsoleScript() throws Exception {
        writeConsoleScript(host.getFinAppInfo());
    }

    /**
     * Writes console.js into the framework directory for the info's store name and framework
     * version. Files.write does not create parent directories, so mkdirs runs first.
     */
    private void writeConsoleScript(FinAppInfo info) throws Exception {
        File dir = StorageUtil.getFrameworkDir(activity, info.getFinStoreConfig().getStoreName(), info.getFrameworkVersion());
        dir.mkdirs();
        Files.write(new File(dir, "console.js").toPath(), "console".getBytes());
    }

    @Test
    public void offeredOnlyToADebugModeAppletWithTheConsoleScript() throws Exception {
        // Neither condition alone is enough. With no script and no debug mode, and then with the
        // script only, the check is false; it turns true only once debug mode is also enabled.
        assertFalse(VConsoleManager.helper.isEnabled(activity, host));
        writeConsoleScript();
        assertFalse(VConsoleManager.helper.isEnabled(activity, host));
        new DebugConfig(activity, "console-app").setDebugEnabled(true);
        assertTrue(VConsoleManager.helper.isEnabled(activity, host));
    }

    /** The service's initVConsole: refused to an applet not in debug mode, shown for one that is. */
    @Test
    public void serviceAsksForTheConsole() throws Exception {
        List<String> answers = new ArrayList<>();
        // A dynamic proxy implements IJSEngine. It records the first two arguments of each
        // invokeServiceCallback as one string, returns "test" for getBridgeTag, and returns null
        // for every other method.
        IJSEngine engine = (IJSEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IJSEngine.class}, (proxy, method, args) -> {
                    if (method.getName().equals("invokeServiceCallback")) {
                        answers.add(args[0] + " " + args[1]);
                    }
                    return method.getName().equals("getBridgeTag") ? "test" : null;
                });
        // A fresh ApisManager is built from the host and initialized before any event is sent. The
        // first call, with callback id 1, comes before the script and debug mode exist; the call
        // with id 2 comes after both.
        ApisManager apis = new ApisManager(host, host.getAppletEvents(), host.getFinStoreConfig());
        apis.initialize();
        apis.invokeAsync(new Event("initVConsole", "{}", "1"), engine);
        writeConsoleScript();
        new DebugConfig(activity, "console-app").setDebugEnabled(true);
        apis.invokeAsync(new Event("initVConsole", "{}", "2"), engine);
        // Nothing waits between the calls and this check, so both answers were recorded by the
        // time invokeAsync returned.
        assertEquals(2, answers.size());
        assertTrue(answers.get(0), answers.get(0).contains("initVConsole:fail"));
        assertTrue(answers.get(1), answers.get(1).contains("initVConsole:ok"));
    }

    /**
     * A debug applet launched from the store: the service asks for the console, whose button shows on the
     * page; a tap opens the console, shown once the service sends it its logs (custom_event_initLogs to the
     * console's view), and the service's later logs reach it; its own hide call brings the button back.
     */
    @Test
    public void aDebugAppletsButtonOpensTheConsoleWithTheServicesLogs() throws Exception {
        StoreServer server = ApiTestSupport.startStore("console-applet", "service.html", "pages/index/index.html");
        try {
            AppHost launched = ApiTestSupport.launch("console-applet");
            // The script is written once the launch reaches ServiceLoadState, using the launched
            // app's info rather than the setUp host's.
            ApiTestSupport.awaitMain(() -> launched.getAppletEvents().getFinAppletStateManager().getCurrentState() instanceof ServiceLoadState);
            writeConsoleScript(launched.getFinAppInfo());
            // The ready step's app config sets debug to true; this test writes no DebugConfig.
            JSBridgeInvoker service = ApiTestSupport.serviceReady(launched, "{\"pages\":[\"pages/index/index\"],"
                    + "\"entryPagePath\":\"pages/index/index\",\"debug\":true}");
            service.invokeHandler("initVConsole", "{}", 1);
            // The console's view changes run as posted main-thread work, so the looper is idled
            // before the view is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The console view comes from the launched host's getVConsoleManager$ixy(); both the
            // view and its button must be visible before any tap.
            VConsoleView view = (VConsoleView) launched.getVConsoleManager$ixy().getView();
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals(View.VISIBLE, view.getVConsoleBtn().getVisibility());

            // The tap loads the console page with loadDataWithBaseURL, and its HTML refers to
            // console.js by a relative src.
            view.getVConsoleBtn().performClick();
            FinWebView console = view.getVConsoleWebView();
            WebView webView = (WebView) console.getWebView();
            assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("src=\"console.js\""));
            // Publishing with the console's view id in brackets addresses each event to the
            // console's web view. The page receives these events through script that calls
            // onVConsoleEvent.
            String toConsole = "[" + console.getViewId() + "]";
            service.publishHandler("custom_event_initLogs", "{\"logs\":[]}", toConsole);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, console.getVisibility());
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onVConsoleEvent"));
            service.publishHandler("custom_event_consoleLog", "{\"log\":\"service says hi\"}", toConsole);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("service says hi"));

            // The console page's own bridge is the FinJSCore interface on its web view. Its
            // hideVConsole hides the console and shows the button again, and a second tap makes
            // the same console visible with no new logs.
            JSBridgeInvoker bridge = (JSBridgeInvoker) shadowOf(webView).getJavascriptInterface("FinJSCore");
            bridge.invokeHandler("hideVConsole", "{}", 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, view.getVConsoleBtn().getVisibility());
            assertEquals(View.GONE, console.getVisibility());
            view.getVConsoleBtn().performClick();
            assertEquals(View.VISIBLE, console.getVisibility());
        } finally {
            // Runs even when an assertion fails: the server stops and the default used-applet
            // store is cleared, so later tests start without this launch's store state.
            server.stop();
            StoreManager.Companion.getOrCreateInstance(activity.getApplication(), true).getUsedAppletStore().clearDefault();
        }
    }
}
