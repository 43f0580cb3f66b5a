package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.debug.DebugConfig;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.page.view.vconsole.VConsoleView;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The page's web-view element, as the page's script places it: a src in the applet's business
 * domains loads in it over the page while the console hides; removed, it hides and the console shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HTMLWebViewElementTest {

    @Test
    public void anAllowedSrcLoadsOverThePageUntilTheElementIsRemoved() throws Exception {
        ApiTestSupport.bindAidlService();
        // A plain FragmentActivity, with the applet's host built on it by ApiTestSupport instead
        // of FinAppHomeActivity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        Host host = ApiTestSupport.host(activity, "element-app");
        FinAppInfo info = host.getFinAppInfo();
        info.setFrameworkVersion("1.0.0");
        // The directory is keyed by the store's name and the version "1.0.0" set on the info just
        // above.
        File framework = StorageUtil.getFrameworkDir(activity, info.getFinStoreConfig().getStoreName(), "1.0.0");
        framework.mkdirs();
        // Puts a console.js file into that framework directory before initVConsole is invoked.
        Files.write(new File(framework, "console.js").toPath(), "console".getBytes());
        new DebugConfig(activity, "element-app").setDebugEnabled(true);
        // The container layout is inflated into the host's container before any page is opened
        // into it.
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        PageCore core = ApiTestSupport.openPage(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");
        ApiTestSupport.storeDomains(host, "https://h5.example");
        ApiTestSupport.apisManager(host).invokeAsync(new Event("initVConsole", "{}", "1"), ApiTestSupport.engine(new ArrayList<>()));
        // Searches the current page's view tree for the console view; find returns null if none
        // was added.
        View console = find(host.getPageManager().getCurrentPage());
        assertEquals(View.VISIBLE, console.getVisibility());

        WebView page = (WebView) core.getPageWebView().getWebView();
        // Calling the page WebView's "FinJSCore" interface directly does what the page's script
        // does when it calls native code.
        JSBridgeInvoker bridge = (JSBridgeInvoker) shadowOf(page).getJavascriptInterface("FinJSCore");
        // Callback id 2; the answer is evaluated back in the page's WebView, which is why its last
        // script is checked for "insertHTMLWebView:ok".
        bridge.invokeHandler("insertHTMLWebView", "{\"src\":\"https://h5.example/a\"}", 2);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("insertHTMLWebView:ok"));
        assertTrue(core.isHtmlWebViewShowing());
        // The element's own inner WebView, not the page's, is the one that loaded the src.
        assertEquals("https://h5.example/a", shadowOf((WebView) core.getHtmlWebLayout().getWebView().getWebView()).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, console.getVisibility());

        // Callback id 3; after the looper runs, the element is gone and the console is visible
        // again.
        bridge.invokeHandler("removeHTMLWebView", "{}", 3);
        ShadowLooper.idleMainLooper();
        assertFalse(core.isHtmlWebViewShowing());
        assertEquals(View.VISIBLE, console.getVisibility());
    }

    /**
     * Depth-first search that checks a view before its children and returns the first VConsoleView
     * found, or null.
     */
    private static View find(View view) {
        if (view instanceof VConsoleView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
