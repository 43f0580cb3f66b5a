/*
 * Tests a page's live pusher through the FinJSCore bridge object exposed on the service WebView.
 * Each result is read as the last script evaluated there. setUp builds the activity and host and
 * opens a two-page app at pages/a/index. Each pusher is shown at a fixed dp position with the
 * picture-in-picture mode the test passes. The checks cover a second pusher being refused, pushing
 * while the page is hidden and shown, and navigation handing the pusher to PlayerWindowManager's
 * floating window.
 */
package com.syvonix.lib.applet.media.video.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ui.PageRouteApi;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PipStateListener;
import com.syvonix.lib.applet.webview.IWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A page's live pusher, placed and driven by the service through its bridge on the engine the host app
 * names: shown, pushing, updated, refused twice, removed, stopped while its page is hidden, and sent to
 * the floating window when a page is pushed over it; a page navigated back from is told it is popped.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePusherElementTest {

    /**
     * Two pages, so a test can navigate from a to b and back.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/a/index\",\"pages/b/index\"]}";

    private Host host;
    private PageCore core;
    private int callbackId;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.bindAidlService();
        // the host takes the SDK settings the app gave at its start (the live engine it names)
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "live-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        activity.setContentView(host.getContainerLayout());
        core = ApiTestSupport.openPage(activity, host, APP_JSON, "pages/a/index");
    }

    @After
    public void tearDown() {
        // PlayerWindowManager.INSTANCE is shared across tests, so the pusher it holds in pip mode
        // is cleared after each one.
        PlayerWindowManager.INSTANCE.setLivePusherInPipMode(null);
    }

    private static void idle() {
        // The show result follows the engine's permission answer by 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The last thing the service script was sent. */
    private String lastEvent() {
        idle();
        WebView service = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        return shadowOf(service).getLastEvaluatedJavascript();
    }

    /** Calls the SDK as the service script does; returns what the service was sent last. */
    private String call(String event, String params) throws Exception {
        // The bridge is the FinJSCore JavaScript interface registered on the service WebView; each
        // call gets a fresh callback id.
        WebView service = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        ((JSBridgeInvoker) shadowOf(service).getJavascriptInterface("FinJSCore")).invokeHandler(event, params, ++callbackId);
        return lastEvent();
    }

    private static String show(String id, String mode) {
        // The tests pass an empty pictureInPictureMode except in the navigation test, which passes
        // push.
        return "{\"nativeViewId\":\"" + id + "\",\"style\":{\"left\":10,\"top\":20,\"width\":200,\"height\":150},"
                + "\"params\":{\"url\":\"rtmp://127.0.0.1/live/1\",\"pictureInPictureMode\":\"" + mode + "\"}}";
    }

    @Test
    public void pusherShownPushesAndIsRemovedButOnlyOneIsAllowed() throws Exception {
        assertTrue(call("showLivePusher", show("p1", "")).contains("showLivePusher:ok"));
        // Pusher views are kept by nativeViewId; the size checks read the layout params of the
        // view's parent.
        View view = core.getLivePusherContainer().getLivePusherViews().get("p1");
        assertEquals(View.VISIBLE, view.getVisibility());
        float density = core.getResources().getDisplayMetrics().density;
        assertEquals(200 * density, ((View) view.getParent()).getLayoutParams().width, 1);

        assertTrue(call("invokeLivePusherTask", "{\"nativeViewId\":\"p1\",\"eventName\":\"livePusherStart\"}")
                .contains("start:ok"));
        // hide true makes the view invisible rather than removing it, and the new style resizes
        // the parent to 100 dp.
        assertTrue(call("updateLivePusher", "{\"nativeViewId\":\"p1\",\"style\":{\"width\":100,\"height\":50},"
                + "\"params\":{\"hide\":true}}").contains("updateLivePusher:ok"));
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(100 * density, ((View) view.getParent()).getLayoutParams().width, 1);

        // A second pusher is refused while p1 exists, and nothing is stored under p2.
        assertTrue(call("showLivePusher", show("p2", "")).contains("can insert only one pusher"));
        assertNull(core.getLivePusherContainer().getLivePusherViews().get("p2"));

        assertTrue(call("removeLivePusher", "{\"nativeViewId\":\"p1\"}").contains("removeLivePusher:ok"));
        assertTrue(core.getLivePusherContainer().getLivePusherViews().isEmpty());
        // Removing an id that was already removed fails.
        assertTrue(call("removeLivePusher", "{\"nativeViewId\":\"p1\"}").contains("removeLivePusher:fail"));
    }

    @Test
    public void pushingStopsWhileThePageIsHiddenAndStartsAgainWhenShown() throws Exception {
        call("showLivePusher", show("p3", ""));
        call("invokeLivePusherTask", "{\"nativeViewId\":\"p3\",\"eventName\":\"livePusherStart\"}");

        // Hiding the page while pushing sends the service a custom_event_onLivePusherTask carrying
        // code 3004; showing it again sends one carrying 1002.
        core.onHide();
        String stopped = lastEvent();
        assertTrue(stopped, stopped.contains("custom_event_onLivePusherTask") && stopped.contains("3004"));
        core.onShow();
        assertTrue(lastEvent().contains("1002"));
    }

    @Test
    public void pusherGoesToTheFloatingWindowWhenAPageIsPushedOverItAndAPoppedPageIsTold() throws Exception {
        // With mode push, navigating to page b hands pusher p4 to PlayerWindowManager's floating
        // window.
        call("showLivePusher", show("p4", "push"));
        new PageRouteApi(host).invoke("navigateTo", new JSONObject("{\"url\":\"pages/b/index\"}"),
                new ApiTestSupport.Answers("navigateTo"));
        idle();
        assertEquals("p4", PlayerWindowManager.INSTANCE.getLivePusherInPipMode().getNativeViewId());

        List<String> told = new ArrayList<>();
        // The listener is registered on page b, the page that will be popped.
        host.getPageManager().getCurrentPage().getPageCore().addPipStateListener(new PipStateListener() {
            public void onPageHidden(String closeType) { }

            public void onPageShown(String openType) { }

            public void onPop() { told.add("pop"); }

            public void onPush() { told.add("push"); }
        });
        // Going back one page calls only onPop on the popped page's listener, not onPush.
        host.getPageManager().navigateBack(1);
        assertEquals(List.of("pop"), told);
    }
}
