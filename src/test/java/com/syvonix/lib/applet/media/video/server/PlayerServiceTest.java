/*
 * Tests PlayerService through its AIDL binder. Players are fetched by app id, a number and a
 * player id. Each player reports state changes to a callback that appends them to states.
 * ShadowMediaPlayer supplies a 60 s source, so preparation completes when the main looper is
 * idled. remote sends the service's remote-control broadcast with a code, and the tests check that
 * it changes a player only during background playback.
 */
package com.syvonix.lib.applet.media.video.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.syvonix.lib.applet.media.video.IPlayer;
import com.syvonix.lib.applet.media.video.IPlayerService;
import com.syvonix.lib.applet.media.video.OnErrorListener;
import com.syvonix.lib.applet.media.video.OnStateChangeCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The player service: its players on Android's MediaPlayer and the media notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private static final String SOURCE = "/sdcard/movie.mp4";
    /**
     * The same string is both the broadcast action and the extra key that holds the code.
     */
    private static final String ACTION = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL";

    private PlayerService service;
    private IPlayerService binder;
    /**
     * Every state reported by the callbacks, in order.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(PlayerService.class, new Intent()).create().get();
        binder = IPlayerService.Stub.asInterface(service.onBind(new Intent()));
    }

    private IPlayer player(String id) throws Exception {
        // Repeated calls with the same app, number and id return the same player until it is
        // released.
        IPlayer player = binder.getPlayer("app1", 3, id);
        player.setOnStateChangeCallback(new OnStateChangeCallback.Stub() {
            @Override
            public void onStateChanged(IPlayer p, int state) {
                states.add(state);
            }
        });
        return player;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void remote(int code) {
        service.sendBroadcast(new Intent(ACTION).putExtra(ACTION, code));
        idle();
    }

    @Test
    public void backgroundPlaybackShowsTheNotificationWhoseButtonsPauseAndPlay() throws Exception {
        IPlayer player = player("v1");
        assertSame(player, binder.getPlayer("app1", 3, "v1"));
        player.setDataSource(SOURCE);
        player.prepareAsyncWithCallback(null);
        idle();
        player.start();
        // Setting the source, preparing and starting report states 1 to 4 in that order.
        assertEquals(List.of(1, 2, 3, 4), states);
        assertEquals(60000, player.getDuration());

        player.setPlaybackInfo("Trailer", "", 60000);
        player.startBackgroundPlayback();
        assertTrue(player.isInBackgroundPlayback());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Background playback puts the service in the foreground with a notification whose id is
        // the app id's hashCode.
        assertEquals("app1".hashCode(), shadowOf(service).getLastForegroundNotificationId());

        // Code 1 takes the player to state 5 and code 2 back to 4.
        remote(1);
        assertEquals(5, player.getState());
        remote(2);
        assertEquals(4, player.getState());

        // Back on the page: the notification goes and its buttons reach no player.
        player.stopBackgroundPlayback(null);
        // After background playback stops, the foreground is stopped and code 1 no longer changes
        // the state.
        assertTrue(shadowOf(service).isForegroundStopped());
        remote(1);
        assertEquals(4, player.getState());
    }

    @Test
    public void aStoppedPlayerIsPreparedAgainByThePlayButton() throws Exception {
        IPlayer player = player("v2");
        player.setDataSource(SOURCE);
        player.prepareAsyncWithCallback(null);
        idle();
        player.start();
        player.startBackgroundPlayback();
        player.stop();
        // A stop gives state 6; code 2 then brings the player back to 4, preparing it again as the
        // test name says.
        assertEquals(6, player.getState());
        remote(2);
        assertEquals(4, player.getState());
    }

    @Test
    public void callsOutOfOrderAreIgnoredAndABadSourceIsAnError() throws Exception {
        IPlayer player = player("v3");
        player.start();
        player.seekTo(1000);
        player.pause();
        // Before a data source is set, start, seek and pause leave state 0 and position 0.
        assertEquals(0, player.getState());
        assertEquals(0, player.getCurrentPosition());

        int[] error = {0};
        player.setOnErrorListener(new OnErrorListener.Stub() {
            @Override
            public boolean onError(IPlayer p, int what, int extra) {
                error[0] = what;
                return true;
            }
        });
        player.setDataSource("/sdcard/missing.mp4");
        // A source with no media info sets state -1 at once and reports error what 1 to the
        // listener; a later prepare leaves it at -1.
        assertEquals(-1, player.getState());
        assertEquals(1, error[0]);
        player.prepareAsyncWithCallback(null);
        assertEquals(-1, player.getState());
    }

    @Test
    public void aReleasedPlayerIsForgotten() throws Exception {
        IPlayer player = player("v4");
        player.setDataSource(SOURCE);
        player.release();
        assertEquals(8, player.getState());
        // After release, state 8, the service drops the player, so the same key yields a new
        // instance.
        assertNotSame(player, binder.getPlayer("app1", 3, "v4"));
    }
}
