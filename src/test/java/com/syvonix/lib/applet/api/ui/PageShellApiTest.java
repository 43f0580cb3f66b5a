/*
 * Opens one page in a FinAppHomeActivity built by ApiTestSupport and sends page-shell UI events
 * through an ApisManager bound to that host. It reads each answer's errMsg. The app JSON turns on
 * pull-down refresh for the window, the setting under which the refresh checks run. call uses the
 * number of answers before the call both as the callback id suffix and as the index of the new
 * answer, so it relies on exactly one answer per call, in order. The checks cover toast and
 * loading, the navigation bar's title, colours and spinner, and refresh, plus refusals for a bad
 * front colour and an unknown webviewId.
 */
package com.syvonix.lib.applet.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.page.HostWebView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.ToastView;
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page shell's UI calls as the service makes them through its API manager, on an opened page:
 * the toast and loading box, the navigation bar, pull-down refresh; a bad colour and a missing page
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PageShellApiTest {

    private static final String APP_JSON = "{\"pages\":[\"pages/a/index\"],\"window\":{\"enablePullDownRefresh\":true}}";

    private final List<String> answers = new ArrayList<>();
    private HostWebView page;
    private ApisManager manager;

    @Before
    public void setUp() throws Exception {
        FinAppHomeActivity activity = ApiTestSupport.home("shell-app", FinAppInfo.PROJECT_APPLET);
        AppHost host = (AppHost) activity.getAppletContainer();
        ApiTestSupport.openPage(activity, host, APP_JSON, "pages/a/index");
        page = (HostWebView) host.getCurrentPage();
        manager = ApiTestSupport.apisManager(host);
    }

    private String call(String event, String params) throws Exception {
        // On the third call, before is 2: the event is sent as "c2" and its answer is read from
        // answers.get(2).
        int before = answers.size();
        manager.invokeAsync(new Event(event, params, "c" + before), ApiTestSupport.engine(answers));
        // Idling applies the UI changes posted to the main looper before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return ApiTestSupport.answer(answers.get(before)).getString("errMsg");
    }

    @Test
    public void theServiceChangesThePageShell() throws Exception {
        ToastView toast = page.getPageCore().getToastView();
        assertEquals("showToast:ok", call("showToast", "{\"title\":\"Saved\",\"icon\":\"none\",\"duration\":500}"));
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("Saved", toast.getTitleView().getText().toString());
        // The toast was asked to last 500 ms. Advancing the clock 600 ms runs past that, and the
        // toast must hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, toast.getVisibility());
        // The loading box reuses the toast view. With mask set to true, that view must also become
        // clickable.
        call("showLoading", "{\"title\":\"Wait\",\"mask\":true}");
        assertTrue(toast.getVisibility() == View.VISIBLE && toast.isClickable());
        call("hideLoading", "{}");
        assertEquals(View.GONE, toast.getVisibility());

        NavigationBar bar = page.getNavigationBar();
        call("setNavigationBarTitle", "{\"title\":\"Orders\"}");
        assertEquals("Orders", bar.getTitleView().getText().toString());
        assertEquals("setNavigationBarColor:ok", call("setNavigationBarColor", "{\"frontColor\":\"#ffffff\",\"backgroundColor\":\"#ff0000\"}"));
        // A front colour of #ffffff gives a white title, and the background colour is applied as a
        // ColorDrawable.
        assertEquals(Color.WHITE, bar.getTitleView().getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
        call("showNavigationBarLoading", "{}");
        assertEquals(View.VISIBLE, bar.getLoadingView().getVisibility());
        call("hideNavigationBarLoading", "{}");
        assertEquals(View.GONE, bar.getLoadingView().getVisibility());

        FinRefreshLayout refresh = page.getPageCore().getFinRefreshLayout();
        assertEquals("startPullDownRefresh:ok", call("startPullDownRefresh", "{}"));
        assertTrue(refresh.isRefreshing());
        call("stopPullDownRefresh", "{}");
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aBadFrontColourAndAMissingPageAreRefused() throws Exception {
        // #123456 is refused as a front colour.
        assertEquals("setNavigationBarColor:fail invalid frontColor",
                call("setNavigationBarColor", "{\"frontColor\":\"#123456\",\"backgroundColor\":\"#ff0000\"}"));
        // The background stays white, so the red background sent in the same refused call is not
        // applied either.
        assertEquals(Color.WHITE, ((ColorDrawable) page.getNavigationBar().getBackground()).getColor());
        // webviewId -5 names no page, so the toast is refused with "page not found".
        assertEquals("showToast:fail page not found", call("showToast", "{\"webviewId\":-5,\"title\":\"x\"}"));
    }
}
