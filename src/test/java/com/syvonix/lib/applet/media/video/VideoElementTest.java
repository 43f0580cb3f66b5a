/*
 * Exercises the page's video element end to end under Robolectric. Service calls go through the
 * applet's API manager and land as players in the page's VideoPlayerContainer. Each player is
 * backed by a PlayerService whose MediaPlayer is Robolectric's shadow. setUp registers the service
 * binding and the fake media before building the activity, host and page. Each test inserts a
 * player through insert and drives it with operate or call. It then checks the PlayerContext
 * looked up by app id, page id and player id, the player view, and the last script the service
 * WebView evaluated.
 */
package com.syvonix.lib.applet.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.media.video.controller.PlayerContext;
import com.syvonix.lib.applet.media.video.listener.TimeUpdateListener;
import com.syvonix.lib.applet.media.video.server.PlayerService;
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.VideoActionOne;
import com.syvonix.lib.applet.page.VideoActionThree;
import com.syvonix.lib.applet.page.VideoActionTwo;
import com.syvonix.lib.applet.webview.IWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** A page's video element: placed, played through the player service, its events sent to the page's script. */
@RunWith(RobolectricTestRunner.class)
public class VideoElementTest {

    /**
     * Only this path has media info registered in setUp; the other path used below leaves its
     * player in state -1, as the floating-window test checks.
     */
    private static final String SOURCE = "/sdcard/movie.mp4";

    private FragmentActivity activity;
    private Host host;
    private PageCore core;
    private VideoPlayerContainer container;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiTestSupport.bindAidlService();
        // The player service, as PlayerServiceManager binds it.
        PlayerService players = Robolectric.buildService(PlayerService.class).create().get();
        // Any bindService for this intent now returns this instance's binder, so the binding
        // PlayerServiceManager makes reaches a real PlayerService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), players.onBind(new Intent()));
        // Gives the source a 60000 ms duration and no preparation delay, so preparing completes on
        // the next looper idle and a seek to 12 s falls inside the media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(60000, 0));

        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "video-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        // The SDK's container layout is inflated into the host's container, which then becomes the
        // activity's content before the page is opened into it.
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        activity.setContentView(host.getContainerLayout());
        // Opens a one-page app at pages/a/index; the returned PageCore gives the video container
        // and the app service view the tests read.
        core = ApiTestSupport.openPage(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");
        container = core.getVideoPlayerContainer();
    }

    private static void idle() {
        // Runs every task queued on the main looper, where player state changes and script events
        // are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last thing the page sent its service script. */
    private String lastEvent() {
        idle();
        // The service WebView is the first child of the app service view, unwrapped through
        // IWebView; its shadow keeps only the latest evaluated script, so each check sees just the
        // most recent event.
        WebView service = (WebView) ((IWebView) core.getAppService().getChildAt(0)).getWebView();
        return shadowOf(service).getLastEvaluatedJavascript();
    }

    /** The service's call, as its script sends it, through the applet's APIs; the answer it gets. */
    private String call(String event, String id, String params) {
        try {
            JSONObject param = new JSONObject(params);
            // A null id leaves videoPlayerId out of the params, which the bad-params test uses to
            // get a failure from insertVideoPlayer.
            if (id != null) {
                param.put("videoPlayerId", id);
            }
            ApiTestSupport.Answers answers = new ApiTestSupport.Answers(event);
            host.getAppletEvents().getApisManager().getApi(event).invoke(event, param, answers);
            idle();
            // The looper is idled first so that answers posted to the main thread are in the list;
            // only the first answer is returned.
            return answers.list.get(0);
        } catch (org.json.JSONException e) {
            // A JSON error becomes an assertion failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private PlayerContext insert(String id, String params) {
        // Insertion must answer with exactly this ok string; the context is then fetched by app
        // id, page id and player id, so null means the player was not registered there.
        assertEquals("ok:{\"errMsg\":\"insertVideoPlayer:ok\"}", call("insertVideoPlayer", id, params));
        return PlayerServiceManager.getPlayerContext(host.getAppId(), core.getPageCoreId(), id);
    }

    private void operate(String id, String operation) {
        call("operateVideoPlayer", id, operation);
    }

    @Test
    public void videoPlacedOnThePagePlaysPausesAndIsRemoved() {
        PlayerContext player = insert("v1", "{\"src\":\"" + SOURCE + "\",\"poster\":\"\","
                + "\"position\":{\"left\":10,\"top\":20,\"width\":200,\"height\":120}}");
        assertNotNull(player);
        VideoPlayer view = container.findPlayer("v1");
        // While the player is on the page, the container's view and the context's view are the
        // same object.
        assertSame(view, player.getVideoPlayer());
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The position is in dp: width 200 and top 20 are scaled by density, e.g. at density 2 the
        // view is 400 px wide with a 40 px top margin; the delta of 1 absorbs rounding.
        assertEquals(200 * density, params.width, 1);
        assertEquals(20 * density, params.topMargin, 1);
        // Without autoplay the source is prepared, not started.
        assertEquals(3, player.getState());
        assertTrue(view.getControllerView().isCenterPlayShown());

        operate("v1", "{\"type\":\"play\"}");
        // Play takes the player to state 4, reaches the page as onVideoPlay and hides the centre
        // play control.
        assertEquals(4, player.getState());
        assertTrue(lastEvent().contains("onVideoPlay"));
        assertFalse(view.getControllerView().isCenterPlayShown());

        operate("v1", "{\"type\":\"seek\",\"position\":12}");
        // Seek positions arrive in seconds and are kept in milliseconds: 12 becomes 12000.
        assertEquals(12000, player.getCurrentPosition());
        assertTrue(lastEvent().contains("onVideoSeekComplete"));

        operate("v1", "{\"type\":\"pause\"}");
        assertEquals(5, player.getState());
        assertTrue(lastEvent().contains("onVideoPause"));

        // Removal clears both the view from the container and the context from
        // PlayerServiceManager.
        call("removeVideoPlayer", "v1", "{}");
        assertNull(container.findPlayer("v1"));
        assertNull(PlayerServiceManager.getPlayerContext(host.getAppId(), core.getPageCoreId(), "v1"));
    }

    @Test
    public void autoplayStartsOnceReadyAndAnUpdateKeepsWhatItDoesNotCarry() {
        PlayerContext player = insert("v2", "{\"src\":\"" + SOURCE + "\",\"autoplay\":true,\"loop\":true,\"initialTime\":5}");
        // Autoplay waits for preparation, which this idle lets finish.
        idle();
        assertEquals(4, player.getState());
        // initialTime 5 starts playback at 5000 ms; the upper bound of 5500 allows for playback
        // that has already advanced.
        assertTrue(player.getCurrentPosition() >= 5000 && player.getCurrentPosition() < 5500);

        // An update carrying only muted changes only that; the loop and src given at insert stay.
        call("updateVideoPlayer", "v2", "{\"muted\":true}");
        assertTrue(player.isMuted());
        assertEquals(Boolean.TRUE, player.getOptions().getLoop());
        assertEquals(SOURCE, player.getOptions().getSrc());
    }

    @Test
    public void fullScreenTakesTheWindowsPlayerAndGivesThePagesBack() {
        PlayerContext player = insert("v3", "{\"src\":\"" + SOURCE + "\"}");
        VideoPlayer pageView = player.getVideoPlayer();
        operate("v3", "{\"type\":\"play\"}");

        // Direction 90 requests landscape; the context moves to a separate fullscreen-tagged
        // player from the player window while the state stays 4.
        operate("v3", "{\"type\":\"requestFullScreen\",\"direction\":90}");
        assertTrue(player.isFullscreen());
        VideoPlayer fullscreen = player.getVideoPlayer();
        assertNotSame(pageView, fullscreen);
        assertEquals(VideoPlayer.FULLSCREEN_TAG, fullscreen.getTag());
        assertTrue(PlayerWindowManager.INSTANCE.obtainPlayerWindow(host).isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(4, player.getState());

        operate("v3", "{\"type\":\"exitFullScreen\"}");
        assertFalse(player.isFullscreen());
        // Leaving fullscreen gives the context back its original page view, hides the window's
        // player rather than dropping it, and clears the orientation request.
        assertSame(pageView, player.getVideoPlayer());
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertFalse(PlayerWindowManager.INSTANCE.obtainPlayerWindow(host).isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void floatingWindowNeedsAllowingAndAPreparedPlayer() {
        // This source has no media info, so the player ends in state -1, and allowing the floating
        // window does not let it in.
        PlayerContext broken = insert("v5", "{\"src\":\"/sdcard/missing.mp4\"}");
        assertEquals(-1, broken.getState());
        broken.setPipAllowed(true);
        broken.startPip(false);
        assertFalse(broken.isInPip());

        PlayerContext player = insert("v4", "{\"src\":\"" + SOURCE + "\"}");
        VideoPlayer pageView = player.getVideoPlayer();
        operate("v4", "{\"type\":\"play\"}");
        // Before setPipAllowed, even a playing player does not enter the floating window.
        player.startPip(false);
        assertFalse(player.isInPip());

        player.setPipAllowed(true);
        player.startPip(false);
        assertTrue(player.isInPip());
        // In the floating window the context points at a pip player and stays in state 4; exitPip
        // restores the page view.
        assertTrue(player.getVideoPlayer().isPipPlayer());
        assertEquals(4, player.getState());

        player.exitPip();
        assertFalse(player.isInPip());
        assertSame(pageView, player.getVideoPlayer());
    }

    @Test
    public void timeUpdatesGoInSecondsAtMostEveryQuarterSecond() {
        insert("v6", "{\"src\":\"" + SOURCE + "\"}");
        VideoPlayer view = container.findPlayer("v6");
        String before = lastEvent();
        // The listener is built directly on the page, so the test chooses the reported times.
        TimeUpdateListener listener = new TimeUpdateListener(core);
        // A time of 0 sends nothing, so the last event stays the one read before.
        listener.onTimeUpdate(view, 0, 60000);
        assertEquals(before, lastEvent());
        // 1500 ms of 60000 reaches the script in seconds, as 1.5 and 60.
        listener.onTimeUpdate(view, 1500, 60000);
        String sent = lastEvent();
        assertTrue(sent, sent.contains("onVideoTimeUpdate") && sent.contains("1.5") && sent.contains("60"));
        // 1600 ms is only 100 ms after the last report, under a quarter second, so nothing new is
        // sent.
        listener.onTimeUpdate(view, 1600, 60000);
        assertEquals(sent, lastEvent());
    }

    @Test
    public void badParamsOrUnknownIdsChangeNothing() {
        // VideoActionOne given unparsable JSON adds no player for v5.
        new VideoActionOne("v5", "{not json").invoke(container);
        idle();
        assertNull(container.findPlayer("v5"));
        // Without a videoPlayerId the insert API answers with a fail: result.
        assertTrue(call("insertVideoPlayer", null, "{}").startsWith("fail:"));
        // VideoActionTwo and VideoActionThree on an unknown id must not create a context for it.
        new VideoActionTwo("nope", "{\"type\":\"play\"}").invoke(container);
        new VideoActionThree("nope", "{\"muted\":true}").invoke(container);
        idle();
        assertNull(PlayerServiceManager.getPlayerContext(host.getAppId(), core.getPageCoreId(), "nope"));
    }
}
