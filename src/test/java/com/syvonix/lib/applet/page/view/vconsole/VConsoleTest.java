package com.syvonix.lib.applet.page.view.vconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.debug.DebugConfig;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.nio.file.Files;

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
    private Host host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "console-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
    }

    private void writeConsoleScript() throws Exception {
        FinAppInfo info = host.getFinAppInfo();
        File dir = StorageUtil.getFrameworkDir(activity, info.getFinStoreConfig().getStoreName(), info.getFrameworkVersion());
        dir.mkdirs();
        Files.write(new File(dir, "console.js").toPath(), "console".getBytes());
    }

    @Test
    public void offeredOnlyToADebugModeAppletWithTheConsoleScript() throws Exception {
        assertFalse(VConsoleManager.helper.isEnabled(activity, host));
        writeConsoleScript();
        assertFalse(VConsoleManager.helper.isEnabled(activity, host));
        new DebugConfig(activity, "console-app").setDebugEnabled(true);
        assertTrue(VConsoleManager.helper.isEnabled(activity, host));
    }

    @Test
    public void buttonOpensTheConsoleAndItsHideCallClosesIt() throws Exception {
        VConsoleManager manager = new VConsoleManager(host);
        VConsoleView view = (VConsoleView) manager.getView();
        assertEquals(View.GONE, view.getVisibility());
        manager.showView();
        assertEquals(View.VISIBLE, view.getVisibility());

        view.getVConsoleBtn().performClick();
        FinWebView console = view.getVConsoleWebView();
        assertNotNull(console);
        assertEquals(View.GONE, view.getVConsoleBtn().getVisibility());
        WebView webView = (WebView) console.getWebView();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("src=\"console.js\""));

        // The console page says its logs are in: it is shown, and an event for it alone is its own.
        assertTrue(manager.handleBridgeEvent("custom_event_initLogs", "{}", "[" + console.getViewId() + "]"));
        assertEquals(View.VISIBLE, console.getVisibility());
        assertFalse(manager.handleBridgeEvent("custom_event_other", "{}", "[" + console.getViewId() + ",7]"));

        JSBridgeInvoker bridge = (JSBridgeInvoker) shadowOf(webView).getJavascriptInterface("FinJSCore");
        bridge.invokeHandler("hideVConsole", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVConsoleBtn().getVisibility());
        assertEquals(View.GONE, console.getVisibility());

        view.getVConsoleBtn().performClick();
        assertEquals(View.VISIBLE, console.getVisibility());
    }
}
