/*
 * Tests how an offline web applet's page is laid out in its container activity. Setup creates the
 * activity with an offline web info, attaches a page host by hand and writes
 * packageExtConfig.json, which names the entry file dist/index.html, into the applet's source
 * folder. Each test then writes a web.json there and loads the page. The checks cover the URL the
 * web view loaded, whether the navigation bar and capsule are shown, the bar's title and color,
 * and the menu that the capsule's more button opens.
 */
package com.syvonix.lib.applet.main.offlineweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An offline web applet's page in its shell: the bar and capsule its web.json asks for, and the capsule's menu. */
@RunWith(RobolectricTestRunner.class)
public class OfflineWebManagerTest {

    /**
     * Created through create(), so the activity's own setup has run before the host is read from
     * it.
     */
    private FinAppHomeActivity activity;
    private AppHost host;
    /**
     * The applet's source folder, where both JSON configs are written before a page is loaded.
     */
    private File source;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("web-app");
        info.setFrameworkVersion("1.0.0");
        info.setProjectType(FinAppInfo.PROJECT_OFFLINE_WEB);
        info.setFinStoreConfig(new FinStoreConfig("key", "secret", "http://127.0.0.1:1", "http://127.0.0.1:1", "/api/v1/mop/", "", "SM"));
        Intent intent = ApiTestSupport.homeIntent(info);
        activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
        host = (AppHost) activity.getAppletContainer();
        // The page host is attached by hand before any load, because the tests read the web view
        // and content view through getPageHost().
        host.attachPageHost(new ApisManager(host, host.getAppletEvents(), host.getFinStoreConfig()));
        source = new File(host.getAppConfig().getMiniAppSourcePath(activity));
        source.mkdirs();
        // The entry is dist/index.html under the source folder; the URL check builds the same path
        // from "dist" and "index.html".
        write("packageExtConfig.json", "{\"miniprogramRoot\":\"dist\",\"entryFile\":\"index.html\"}");
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(source, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private View content() {
        return host.getPageHost().getContentView();
    }

    @Test
    public void thePageLoadsUnderTheBarItsWebJsonAsksForAndTheCapsuleOpensTheMenu() throws Exception {
        write("web.json", "{\"window\":{\"navigationBarTitleText\":\"Offline\",\"navigationBarTextStyle\":\"white\","
                + "\"navigationBarBackgroundColor\":\"#112233\"}}");
        host.loadOfflineWeb();
        // Lets the work that loadOfflineWeb posts to the main looper run before the views are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = (WebView) host.getPageHost().getPageWebView().getWebView().getWebView();
        String entry = new File(new File(source, "dist"), "index.html").getAbsolutePath();
        // The loaded URL is the fixed prefix followed by the entry file's absolute path.
        assertEquals("https://offline-web.example/finofflineweb" + entry, shadowOf(webView).getLastLoadedUrl());
        NavigationBar bar = content().findViewById(R.id.navigationBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Offline", bar.getTitleView().getText().toString());
        // "#112233" becomes the opaque color 0xff112233.
        assertEquals(0xff112233, ((ColorDrawable) bar.getBackground()).getColor());
        CapsuleView capsule = activity.findViewById(R.id.capsuleView);
        // The capsule is placed inside the navigation bar.
        assertSame(bar, capsule.getParent());

        capsule.getMoreButton().performClick();
        AbsMoreMenu menu = null;
        // v is never reassigned, so the loop body runs once: it scans the content view's direct
        // children, keeps the last menu found and throws if none is present.
        for (View v = content(); menu == null; ) {
            android.view.ViewGroup group = (android.view.ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof AbsMoreMenu) menu = (AbsMoreMenu) group.getChildAt(i);
            }
            if (menu == null) throw new AssertionError("no menu in the page");
        }
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void aCustomStyleHidesTheBarButKeepsTheCapsuleAndAnUnknownOneHidesBoth() throws Exception {
        write("web.json", "{\"window\":{\"navigationStyle\":\"custom\"}}");
        host.loadOfflineWeb();
        CapsuleView capsule = activity.findViewById(R.id.capsuleView);
        // With the custom style the bar is GONE, but the capsule stays visible.
        assertEquals(View.GONE, content().findViewById(R.id.navigationBar).getVisibility());
        assertEquals(View.VISIBLE, capsule.getVisibility());

        write("web.json", "{\"window\":{\"navigationStyle\":\"none\"}}");
        // Reloads the content from the rewritten web.json without calling loadOfflineWeb again.
        host.getPageHost().getManager().loadContent();
        assertEquals(View.GONE, capsule.getVisibility());
    }
}
