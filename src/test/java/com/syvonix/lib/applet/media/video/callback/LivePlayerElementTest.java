/*
 * Drives a live player in a launched applet through the JSBridgeInvoker that the service script
 * uses. Each call is checked by the last script evaluated in the service WebView. A local store
 * server supplies the applet's service and page files. launch and serviceReady bring up the host
 * and its first page, whose LivePlayerContainer holds the placed player views. The single test
 * runs the calls in order: show, play, pause, update, stop and remove, then checks that calls on
 * the removed id fail.
 */
package com.syvonix.lib.applet.media.video.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.storeserver.StoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A page's live player on the engine the app names at its start, placed and driven by the service
 * through its bridge as the pusher is.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerElementTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;
    private AppHost host;
    private JSBridgeInvoker service;
    /**
     * Incremented before each call, so every bridge call gets its own id, starting at 1.
     */
    private int callbackId;

    @After
    public void stopStore() {
        // Stops the store server the test started and clears the default of the used-applet store
        // that StoreManager keeps.
        server.stop();
        StoreManager.Companion.getOrCreateInstance(app, true).getUsedAppletStore().clearDefault();
    }

    /** Calls the SDK as the service script does; returns what the service was sent last. */
    private String call(String event, String params) throws Exception {
        // After the bridge call the looper is idled, so the answer has been evaluated in the
        // service WebView before it is read.
        service.invokeHandler(event, params, ++callbackId);
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void playerIsPlacedPlayedPausedStoppedAndRemoved() throws Exception {
        server = ApiTestSupport.startStore("live-app", "service.html", "pages/index/index.html");
        host = ApiTestSupport.launch("live-app");
        service = ApiTestSupport.serviceReady(host, "{\"pages\":[\"pages/index/index\"]}");
        LivePlayerContainer players = host.getPageManager().getCurrentPage().getPageCore().getLivePlayerContainer();

        String show = "{\"nativeViewId\":\"l1\",\"style\":{\"left\":10,\"top\":20,\"width\":200,\"height\":150},"
                + "\"params\":{\"src\":\"rtmp://127.0.0.1/live/1\"}}";
        // The show params carry the position in dp under style and the stream under params.src.
        assertTrue(call("showLivePlayer", show).contains("showLivePlayer:ok"));
        // one player per id
        assertTrue(call("showLivePlayer", show).contains("showLivePlayer:fail"));
        // The placed view is the container's first child; its width is 200 dp in pixels, within
        // one pixel.
        View view = players.getChildAt(0);
        float density = view.getResources().getDisplayMetrics().density;
        assertEquals(200 * density, view.getLayoutParams().width, 1);

        String played = call("invokeLivePlayerTask", "{\"nativeViewId\":\"l1\",\"eventName\":\"livePlayerPlay\"}");
        assertTrue(played, played.contains("play:ok"));
        assertTrue(call("invokeLivePlayerTask", "{\"nativeViewId\":\"l1\",\"eventName\":\"liveplayerPause\"}").contains("pause:ok"));
        assertTrue(call("updateLivePlayer", "{\"nativeViewId\":\"l1\",\"style\":{\"width\":100,\"height\":50}}")
                .contains("updateLivePlayer:ok"));
        // updateLivePlayer with a new style resizes the same view to 100 dp.
        assertEquals(100 * density, view.getLayoutParams().width, 1);
        assertTrue(call("invokeLivePlayerTask", "{\"nativeViewId\":\"l1\",\"eventName\":\"liveplayerStop\"}").contains("stop:ok"));
        assertTrue(call("removeLivePlayer", "{\"nativeViewId\":\"l1\"}").contains("removeLivePlayer:ok"));
        // Removal takes the view out of the container, leaving it with no children.
        assertEquals(0, players.getChildCount());

        // calls on an id not placed fail
        assertTrue(call("invokeLivePlayerTask", "{\"nativeViewId\":\"l1\",\"eventName\":\"livePlayerPlay\"}").contains(":fail"));
        assertTrue(call("removeLivePlayer", "{\"nativeViewId\":\"l1\"}").contains("removeLivePlayer:fail"));
    }
}
