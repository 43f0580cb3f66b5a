/*
 * Launches a two-tab applet from a local store and checks the tab bar against the page manager,
 * first through a native tap on the second item and then through the service's switchTab back to
 * the first. After each step, the current page path must match, the selected item must take
 * selectedColor and the other item must take color.
 */
package com.syvonix.lib.applet.page.view;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.PageManager;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A launched applet's tab bar: a tap switches the page from the cold start on, and the lit item follows the page shown. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    /**
     * The tab bar colours #FF4500 (selected) and #808080 (normal) are read back from the TextViews
     * as opaque ARGB ints 0xffff4500 and 0xff808080.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/home/home\",\"pages/mine/mine\"],\"entryPagePath\":\"pages/home/home\","
            + "\"tabBar\":{\"color\":\"#808080\",\"selectedColor\":\"#FF4500\",\"list\":[{\"pagePath\":\"pages/home/home\",\"text\":\"Home\"},"
            + "{\"pagePath\":\"pages/mine/mine\",\"text\":\"Mine\"}]}}";

    private StoreServer server;

    @After
    public void stopStore() {
        server.stop();
    }

    @Test
    public void aTapAfterAColdStartAndTheServicesSwitchTabMoveThePageAndTheLitItem() throws Exception {
        // Clears PageManager's static active callback before launch, so nothing set by an earlier
        // test reacts to these page changes.
        PageManager.setActiveCallback(null);
        server = ApiTestSupport.startStore("tabs", "service.html", "pages/home/home.html", "pages/mine/mine.html");
        AppHost host = ApiTestSupport.launch("tabs");
        JSBridgeInvoker service = ApiTestSupport.serviceReady(host, APP_JSON);
        TextView home = (TextView) host.tabBar.getChildAt(0);
        TextView mine = (TextView) host.tabBar.getChildAt(1);
        assertEquals(0xffff4500, home.getCurrentTextColor());

        // The tap changes the page with no wait before the check. The switchTab call below goes
        // through the bridge and is awaited on the main thread.
        mine.performClick();
        assertEquals("pages/mine/mine", host.getPageManager().getCurrentPage().pagePath);
        assertEquals(0xffff4500, mine.getCurrentTextColor());
        assertEquals(0xff808080, home.getCurrentTextColor());

        service.invokeHandler("switchTab", "{\"url\":\"pages/home/home\"}", 1);
        ApiTestSupport.awaitMain(() -> host.getPageManager().getCurrentPage().pagePath.equals("pages/home/home"));
        assertEquals(0xffff4500, home.getCurrentTextColor());
        assertEquals(0xff808080, mine.getCurrentTextColor());
    }
}
