/*
 * Checks the navigation bar colours and the capsule's "more" button on a launched applet. Before
 * each test a local store serves the "bars" applet and the host is launched. The service is then
 * readied with APP_JSON, and the returned service bridge is later used to call navigateTo. Page a
 * uses the app window's blue bar with white text, and page b overrides it with white, black text
 * and a hidden "more" button. The capsule's button drawable follows the bar's text style.
 */
package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A launched applet's pages with their bars as their settings give them (the app's window, a page's
 * own window), and the capsule's "more" button shown with each page unless its settings hide it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBarTest {

    /**
     * Page b's window overrides every app-window key it names; page a has no own window and uses
     * the app window.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/a/index\",\"pages/b/index\"],\"entryPagePath\":\"pages/a/index\","
            + "\"window\":{\"navigationBarBackgroundColor\":\"#1E90FF\",\"navigationBarTextStyle\":\"white\"},"
            + "\"page\":{\"pages/b/index\":{\"window\":{\"navigationBarBackgroundColor\":\"#ffffff\",\"navigationBarTextStyle\":\"black\","
            + "\"hideNavigationBarMoreButton\":true}}}}";

    private StoreServer server;
    private AppHost host;
    private JSBridgeInvoker service;

    @Before
    public void launch() throws Exception {
        // The store serves the service page and both page files under the name "bars"; it must run
        // before launch fetches from it.
        server = ApiTestSupport.startStore("bars", "service.html", "pages/a/index.html", "pages/b/index.html");
        host = ApiTestSupport.launch("bars");
        // Returns the service's bridge; the tests use it to route pages the way the service script
        // would.
        service = ApiTestSupport.serviceReady(host, APP_JSON);
    }

    @After
    public void stopStore() {
        // Stops the store after each test, since launch starts a new one every time.
        server.stop();
    }

    /** The service script opens page b over page a, as its navigateTo call does. */
    private HostWebView openSecondPage() throws Exception {
        // Callback id 1; navigateTo completes on the main thread later, so awaitMain waits until
        // two pages exist.
        service.invokeHandler("navigateTo", "{\"url\":\"pages/b/index\"}", 1);
        ApiTestSupport.awaitMain(() -> host.getPageManager().getPages().size() == 2);
        return (HostWebView) host.getPageManager().getCurrentPage();
    }

    /**
     * Looked up anew on each call through the host's floating view.
     */
    private CapsuleView capsule() {
        return host.getFloatingView().getCapsuleView();
    }

    @Test
    public void eachPageShowsItsBarInTheColoursOfItsSettings() throws Exception {
        NavigationBar first = ((HostWebView) host.getPageManager().getCurrentPage()).getNavigationBar();
        // 0xff1e90ff is #1E90FF with full alpha.
        assertEquals(0xff1e90ff, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(Color.WHITE, first.getTitleView().getCurrentTextColor());
        // The capsule over a bar with white text has white buttons.
        assertEquals(R.drawable.fin_applet_capsule_more_light, shadowOf(capsule().getMoreButton().getDrawable()).getCreatedFromResId());

        NavigationBar second = openSecondPage().getNavigationBar();
        // "#ffffff" parses to Color.WHITE; the black text style gives the title a black colour.
        assertEquals(Color.WHITE, ((ColorDrawable) second.getBackground()).getColor());
        assertEquals(Color.BLACK, second.getTitleView().getCurrentTextColor());
        // Over a bar with black text the capsule switches to its dark button.
        assertEquals(R.drawable.fin_applet_capsule_more_dark, shadowOf(capsule().getMoreButton().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theMoreButtonShowsWithThePageUnlessItsSettingsHideItAndATapOpensTheMenu() throws Exception {
        // The same button object is checked after the page changes, so the capsule outlives
        // individual pages.
        View more = capsule().getMoreButton();
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        View about = host.getRootLayout().findViewById(R.id.fin_applet_more_menu_about);
        // The about item sits two levels below the menu, so its grandparent is the AbsMoreMenu
        // that the tap opened.
        assertTrue(((AbsMoreMenu) about.getParent().getParent()).isShowing());

        HostWebView second = openSecondPage();
        // Hidden as GONE, not INVISIBLE; the close button stays shown.
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(View.VISIBLE, capsule().getCloseButton().getVisibility());
        // Back on the first page (the bar's back button), its button shows again.
        second.getNavigationBar().getLeftButton().performClick();
        // The back button pops page b, leaving only page a.
        assertEquals(1, host.getPageManager().getPages().size());
        assertEquals(View.VISIBLE, more.getVisibility());
    }
}
