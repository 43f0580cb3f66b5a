/*
 * Sends playVoice, pauseVoice and stopVoice through ApisManager, with Robolectric's
 * ShadowMediaPlayer standing in for the device player. setUp registers the voice file's data
 * source with 2000 ms of media and no prepare delay, plus a create listener that records every
 * player's shadow in creation order. Each call dispatches an event and idles the main looper
 * before the asserts read the replies. current() returns the newest player after checking that
 * every older one has reached END. Replies start with the callback id and a space.
 */
package com.syvonix.lib.applet.api.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.service.IJSEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * playVoice, pauseVoice and stopVoice as the applet's service calls them: one voice at a time,
 * on the device's media player, from the applet's own files only.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerAudioApiTest {

    private ApisManager manager;
    private IJSEngine engine;
    private String voice;
    private final List<String> answers = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = ApiTestSupport.host(activity, "voice-app");
        engine = ApiTestSupport.engine(answers);
        manager = ApiTestSupport.apisManager(host);
        voice = host.getAppConfig().getLocalFileAbsolutePath(activity, "finfile://voice.mp3");
        // The device's player knows the voice file: 2 s long, ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Fires for each MediaPlayer created during a test, so players.size() counts every player
        // the API made.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
    }

    private void call(String event, String params, String id) {
        manager.invokeAsync(new Event(event, params, id), engine);
        // Idling runs the posted work so the reply and player state are in place before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest player; every older one is let go. */
    private ShadowMediaPlayer current() {
        // subList leaves out the newest player; with a single player the loop does nothing.
        for (ShadowMediaPlayer player : players.subList(0, players.size() - 1)) {
            assertEquals(State.END, player.getState());
        }
        return players.get(players.size() - 1);
    }

    private void assertAnswer(int index, String id, String errMsg) {
        String answer = answers.get(index);
        // The errMsg is matched as a prefix, so "playVoice:fail" accepts any text after it.
        assertTrue(answer, answer.startsWith(id + " ") && answer.contains("\"errMsg\":\"" + errMsg));
    }

    @Test
    public void aVoicePlaysPausesAndStops() {
        call("playVoice", "{\"filePath\":\"finfile://voice.mp3\",\"duration\":2000}", "1");
        assertAnswer(0, "1", "playVoice:ok");
        ShadowMediaPlayer first = current();
        assertEquals(DataSource.toDataSource(voice), first.getDataSource());
        assertEquals(State.STARTED, first.getState());

        // Pausing keeps the same player, now in PAUSED.
        call("pauseVoice", "{}", "2");
        assertAnswer(1, "2", "pauseVoice:ok");
        assertEquals(State.PAUSED, first.getState());

        // A second play makes a new player and releases the paused one, which ends in END.
        call("playVoice", "{\"filePath\":\"finfile://voice.mp3\",\"duration\":2000}", "3");
        assertEquals(State.STARTED, current().getState());
        assertEquals(State.END, first.getState());

        call("stopVoice", "{}", "4");
        assertAnswer(3, "4", "stopVoice:ok");
        assertEquals(State.END, current().getState());
        // A second stop, with no player left, answers fail.
        call("stopVoice", "{}", "5");
        assertAnswer(4, "5", "stopVoice:fail");
    }

    @Test
    public void aVoiceThatEndsIsLetGoAndPlaysAfreshNextTime() {
        call("playVoice", "{\"filePath\":\"finfile://voice.mp3\",\"duration\":2000}", "1");
        ShadowMediaPlayer first = current();
        // Three seconds passes the 2000 ms media length, and the finished player ends in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(State.END, first.getState());

        call("playVoice", "{\"filePath\":\"finfile://voice.mp3\",\"duration\":2000}", "2");
        assertAnswer(1, "2", "playVoice:ok");
        assertEquals(State.STARTED, current().getState());
        // The next play uses a new player instance, not the finished one.
        assertTrue(current() != first);
    }

    @Test
    public void onlyTheAppletsOwnFilesWithADurationArePlayed() {
        // This block makes three failing calls: a web URL that is not one of the applet's files, a
        // local file without a duration, and a pause with nothing playing.
        call("playVoice", "{\"filePath\":\"https://example.com/voice.mp3\",\"duration\":2000}", "1");
        call("playVoice", "{\"filePath\":\"finfile://voice.mp3\"}", "2");
        call("pauseVoice", "{}", "3");
        assertAnswer(0, "1", "playVoice:fail");
        assertAnswer(1, "2", "playVoice:fail duration invalid");
        assertAnswer(2, "3", "pauseVoice:fail");
        // None of the three failed calls created a player.
        assertTrue(players.isEmpty());
    }
}
