/*
 * Opens a real home activity under Robolectric with a two-tab app config showing the first tab
 * page, then drives TabBarApi and ShareMenuApi by event name and checks the TabBar view or the
 * page core afterwards. setUp builds a fresh host and TabBarApi before every test, so no tab state
 * carries over between tests. Answers collects each callback as a string such as "ok:null" or
 * "fail:null", and the tests read its list in call order.
 */
package com.syvonix.lib.applet.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.share.ShareMenuApi;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.page.view.TabBar;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tab bar and share menu APIs on the applet's shell: a tab page's badge, red dot, items,
 * style and visibility; the refusals off a tab page and for a custom tab bar.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarApiTest {

    /**
     * Both pages appear in tabBar.list, so both are tab pages, and the page opened in open,
     * pages/a/index, is tab index 0. customTabBarIsLeftToTheApplet edits this string by inserting
     * "custom":true right after the tabBar object's opening brace.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/a/index\",\"pages/b/index\"],"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"pages/a/index\",\"text\":\"A\"},{\"pagePath\":\"pages/b/index\",\"text\":\"B\"}]}}";

    private AppHost host;
    private TabBarApi api;

    /**
     * The order matters: the test AIDL service is bound before the activity is built, and the
     * activity is only created, not started or resumed. openPage then loads the given app JSON and
     * shows pages/a/index. The cast holds because the info marks the project as an applet.
     */
    private AppHost open(String appJson) throws Exception {
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("tab-app");
        info.setFrameworkVersion("1.0.0");
        info.setProjectType(FinAppInfo.PROJECT_APPLET);
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).create().get();
        AppHost appHost = (AppHost) activity.getAppletContainer();
        ApiTestSupport.openPage(activity, appHost, appJson, "pages/a/index");
        return appHost;
    }

    /**
     * Each call gets its own Answers, so list.get(0) is that call's only answer. Malformed params
     * throw JSONException and fail the test.
     */
    private Answers call(String event, String params) throws Exception {
        Answers answers = new Answers(event);
        api.invoke(event, new JSONObject(params), answers);
        return answers;
    }

    @Before
    public void setUp() throws Exception {
        host = open(APP_JSON);
        api = new TabBarApi(host);
    }

    @Test
    public void tabPageChangesItsTabBar() throws Exception {
        TabBar tabBar = host.getTabBar();
        // Index 1 addresses the second tab, B.
        assertEquals("ok:null", call("setTabBarBadge", "{\"index\":1,\"text\":\"9\"}").list.get(0));
        assertEquals("9", tabBar.getBadge(1));
        call("removeTabBarBadge", "{\"index\":1}");
        assertNull(tabBar.getBadge(1));
        call("showTabBarRedDot", "{\"index\":0}");
        // A red dot is kept as an empty-string badge. Hiding it returns the badge to null, just as
        // removeTabBarBadge does for a text badge.
        assertEquals("", tabBar.getBadge(0));
        call("hideTabBarRedDot", "{\"index\":0}");
        assertNull(tabBar.getBadge(0));

        call("setTabBarItem", "{\"index\":1,\"text\":\"Mine\"}");
        assertEquals("Mine", ((TextView) tabBar.getChildAt(1)).getText().toString());
        call("setTabBarStyle", "{\"color\":\"#00ff00\",\"selectedColor\":\"#0000ff\"}");
        // Tab 0 is the current page, so it takes selectedColor #0000ff, read back as opaque ARGB
        // 0xff0000ff. Tab 1 takes color, giving 0xff00ff00.
        assertEquals(0xff0000ff, ((TextView) tabBar.getChildAt(0)).getCurrentTextColor());
        assertEquals(0xff00ff00, ((TextView) tabBar.getChildAt(1)).getCurrentTextColor());

        call("hideTabBar", "{}");
        assertEquals(View.GONE, tabBar.getVisibility());
        call("showTabBar", "{\"animation\":true}");
        assertEquals(View.VISIBLE, tabBar.getVisibility());
    }

    @Test
    public void badIndexesAndOtherPagesAreRefused() throws Exception {
        // Both a missing index and a negative index are refused.
        assertEquals("fail:null", call("setTabBarBadge", "{\"text\":\"1\"}").list.get(0));
        assertEquals("fail:null", call("showTabBarRedDot", "{\"index\":-1}").list.get(0));

        // pages/c/index is not in the tab list. Idling the main looper lets the navigation finish
        // before showTabBar is called on the new page.
        new PageRouteApi(host).invoke("navigateTo", new JSONObject("{\"url\":\"pages/c/index\"}"), new Answers("navigateTo"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call("showTabBar", "{}").list.get(0).contains("showTabBar:fail not TabBar page"));
    }

    @Test
    public void customTabBarIsLeftToTheApplet() throws Exception {
        // The config is re-initialised on the same host, so the current page stays a tab page. The
        // refusal comes only from the custom flag.
        host.getAppConfig().initConfig(host.getActivity(), host,
                APP_JSON.replace("\"tabBar\":{", "\"tabBar\":{\"custom\":true,"));
        assertTrue(call("hideTabBar", "{}").list.get(0).contains("hideTabBar:fail custom TabBar"));
    }

    @Test
    public void shareMenuShownAndHiddenOnThePage() throws Exception {
        ShareMenuApi share = new ShareMenuApi(host);
        Answers answers = new Answers("showShareMenu");
        share.invoke("showShareMenu", new JSONObject(), answers);
        // showShareMenu turns the page core's forward-menu flag on.
        assertTrue(host.getCurrentPage().getPageCore().getShowForwardMenuByAppletApi());
        // Only shareTimeline named: the forward menu stays.
        share.invoke("hideShareMenu", new JSONObject("{\"menus\":[\"shareTimeline\"]}"), answers);
        assertTrue(host.getCurrentPage().getPageCore().getShowForwardMenuByAppletApi());
        // Naming "foo" turns the forward menu off, unlike naming only shareTimeline.
        share.invoke("hideShareMenu", new JSONObject("{\"menus\":[\"foo\"]}"), answers);
        assertFalse(host.getCurrentPage().getPageCore().getShowForwardMenuByAppletApi());
        // One Answers object is shared by all three share calls, and each call adds exactly one
        // entry.
        assertEquals(3, answers.list.size());
    }
}
