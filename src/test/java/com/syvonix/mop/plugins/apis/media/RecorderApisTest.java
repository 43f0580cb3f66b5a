/*
 * Drives the recorder APIs as an applet would: each call goes through ApisManager.invokeAsync with
 * an engine that collects answers as "id json" strings, and the main looper is idled to deliver
 * them. The microphone is a ShadowAudioRecord source returning bytes of 7 every 10 ms, and
 * RECORD_AUDIO is granted, so the scope.record scope decides whether recording starts.
 * RecordHelper is a singleton that recorderManager and startRecord share, so tests check its state
 * and tearDown waits for IDLE. Clips are found by name in the applet's temp folder.
 */
package com.syvonix.mop.plugins.apis.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.service.IJSEngine;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The plug-ins' recorders as the applet's service calls them through the SDK's APIs: the
 * recorder manager's start, pause, resume and stop, startRecord answered with the clip on
 * stopRecord, both behind the record scope, on the one recorder they share.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderApisTest {

    private FragmentActivity activity;
    private Host host;
    private ApisManager manager;
    private IJSEngine engine;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // The microphone: 10 ms of a steady sound per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes instead of sleeping on.
                    return 0;
                }
                // Every byte is 7, so the tests can tell microphone sound from header bytes.
                java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host = ApiTestSupport.host(activity, "record-app");
        engine = ApiTestSupport.engine(answers);
        manager = ApiTestSupport.apisManager(host);
    }

    @After
    public void tearDown() {
        // The wait lets the recorder thread reach IDLE, so the shared RecordHelper starts the next
        // test idle.
        manager.onDestroy();
        waitFor(() -> RecordHelper.getInstance().getState() == RecordHelper.RecordState.IDLE);
        ShadowAudioRecord.clearSource();
    }

    private void scope(AppletScopeBean.Status status) {
        new AppletScopeManager(activity, "record-app").updateAppletScope(new AppletScopeBean("scope.record", status));
    }

    private void call(String event, String params, String id) {
        manager.invokeAsync(new Event(event, params, id), engine);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void recorder(String id, String method, String data) {
        // recorderManager takes the action in method and its options in data, so data must be JSON
        // text.
        call("recorderManager", "{\"method\":\"" + method + "\",\"data\":" + data + "}", id);
    }

    /** Runs the main thread's tasks until the condition holds (the recorder works on its own thread). */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 5 s, polling every 5 ms; the last idle delivers answers posted as the
        // condition became true.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clips of the applet's temp folder whose names end so. */
    private File[] clips(String suffix) {
        File dir = AppletTempDirProvider.createByAppConfig(activity, host.getAppConfig()).getDirForWrite();
        // Recordings are named tmp_record_ and end in the format's extension.
        return dir.listFiles((d, name) -> name.startsWith("tmp_record_") && name.endsWith(suffix));
    }

    /** Waits until the recorder has written sound into its clip. */
    private void waitForSound(String suffix) {
        // More than 44 bytes means sound was written, since 44 is the WAV header length read in
        // the first test.
        waitFor(() -> clips(suffix).length == 1 && clips(suffix)[0].length() > 44);
    }

    private void assertAnswer(int index, String id, String errMsg) {
        String answer = answers.get(index);
        // Answers start with the event id and a space, followed by JSON whose errMsg begins with
        // the given text.
        assertTrue(answer, answer.startsWith(id + " ") && answer.contains("\"errMsg\":\"" + errMsg));
    }

    @Test
    public void recorderManagerRecordsAWavClipToTheAppletsTempFolder() throws Exception {
        scope(AppletScopeBean.Status.ALLOW);
        RecordHelper helper = RecordHelper.getInstance();
        recorder("1", "start", "{\"format\":\"wav\",\"sampleRate\":8000,\"numberOfChannels\":1}");
        assertAnswer(0, "1", "recorderManager:ok");
        assertEquals(RecordHelper.RecordState.RECORDING, helper.getState());
        // A second start while recording is refused, and the first recording goes on.
        recorder("2", "start", "{\"format\":\"wav\"}");
        assertAnswer(1, "2", "recorderManager:fail audio is recording");

        recorder("3", "pause", "{}");
        assertEquals(RecordHelper.RecordState.PAUSE, helper.getState());
        recorder("4", "pause", "{}");
        assertAnswer(3, "4", "recorderManager:fail audio is pause");
        recorder("5", "resume", "{}");
        assertEquals(RecordHelper.RecordState.RECORDING, helper.getState());
        waitForSound(".wav");
        recorder("6", "stop", "{}");
        // Answers keep call order: index 2 is pause 3, 3 is the refused pause 4, 4 is resume 5 and
        // 5 is stop 6.
        assertAnswer(2, "3", "recorderManager:ok");
        assertAnswer(4, "5", "recorderManager:ok");
        assertAnswer(5, "6", "recorderManager:ok");
        waitFor(() -> helper.getState() == RecordHelper.RecordState.IDLE);
        recorder("7", "stop", "{}");
        // Stopping when already idle fails.
        assertAnswer(6, "7", "recorderManager:fail");

        try (RandomAccessFile clip = new RandomAccessFile(clips(".wav")[0], "r")) {
            byte[] header = new byte[44];
            clip.readFully(header);
            assertEquals("RIFF", new String(header, 0, 4));
            assertEquals("WAVE", new String(header, 8, 4));
            // The sample rate is little-endian at bytes 24 to 27; its low two bytes suffice for
            // 8000 = 0x1F40, read as 0x40 | 0x1F << 8.
            int sampleRate = (header[24] & 0xff) | (header[25] & 0xff) << 8;
            int dataSize = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
            assertEquals(8000, sampleRate);
            assertTrue(dataSize > 0);
            // The size at bytes 40 to 43 counts only sound, so the file is the 44-byte header plus
            // that size, and the first sound byte is the microphone's 7.
            assertEquals(44 + dataSize, clip.length());
            assertEquals(7, clip.read());
        }
    }

    @Test
    public void aPcmClipHoldsTheSoundAloneAndABadStartIsRefused() throws Exception {
        scope(AppletScopeBean.Status.ALLOW);
        // A duration of 0 and a frame size above Integer.MAX_VALUE (3,000,000,000 > 2,147,483,647)
        // are both refused and leave the recorder idle.
        recorder("1", "start", "{\"format\":\"pcm\",\"duration\":0}");
        recorder("2", "start", "{\"format\":\"pcm\",\"frameSize\":3000000000}");
        assertAnswer(0, "1", "recorderManager:fail start record fail");
        assertAnswer(1, "2", "recorderManager:fail start record fail frameSize is greater than 2147483647");
        assertEquals(RecordHelper.RecordState.IDLE, RecordHelper.getInstance().getState());

        recorder("3", "start", "{\"format\":\"pcm\",\"sampleRate\":16000,\"numberOfChannels\":2}");
        waitForSound(".pcm");
        recorder("4", "stop", "{}");
        waitFor(() -> RecordHelper.getInstance().getState() == RecordHelper.RecordState.IDLE);
        // Unlike WAV, this clip starts with sound, with no header bytes in front.
        byte[] clip = java.nio.file.Files.readAllBytes(clips(".pcm")[0].toPath());
        // 16-bit stereo: whole frames of 4 bytes, every one the microphone's.
        assertEquals(0, clip.length % 4);
        for (byte b : clip) {
            assertEquals(7, b);
        }
    }

    @Test
    public void recordingWithTheScopeRefusedNeverStarts() {
        scope(AppletScopeBean.Status.DISALLOW);
        recorder("1", "start", "{\"format\":\"wav\"}");
        // startRecord is held to the same scope as recorderManager.
        call("startRecord", "{}", "2");
        assertAnswer(0, "1", "recorderManager:fail auth deny");
        assertTrue(answers.get(1), answers.get(1).startsWith("2 ") && answers.get(1).contains("startRecord:fail"));
        assertEquals(RecordHelper.RecordState.IDLE, RecordHelper.getInstance().getState());
    }

    @Test
    public void startRecordAnswersWithTheClipOnceStopRecordEndsIt() throws Exception {
        scope(AppletScopeBean.Status.ALLOW);
        call("startRecord", "{}", "1");
        assertEquals(RecordHelper.RecordState.RECORDING, RecordHelper.getInstance().getState());
        call("startRecord", "{}", "2");
        // The first startRecord answers only when recording ends, so answers[0] is the second
        // call's refusal, sent while the first was recording.
        assertTrue(answers.get(0), answers.get(0).startsWith("2 ") && answers.get(0).contains("Recording in progress"));
        waitForSound(".mp3");
        call("stopRecord", "{}", "3");
        waitFor(() -> answers.size() == 3);
        assertTrue(answers.get(1), answers.get(1).startsWith("3 ") && answers.get(1).contains("stopRecord:ok"));
        // answers[2] is the first call's result, and substring(2) drops its "1 " prefix to leave
        // the JSON.
        JSONObject result = new JSONObject(answers.get(2).substring(2));
        assertTrue(answers.get(2), answers.get(2).startsWith("1 "));
        String path = result.getString("tempFilePath");
        assertTrue(path, path.startsWith("finfile://tmp_record_") && path.endsWith(".mp3"));
        // getLocalFile resolves the finfile path to the clip in the temp folder, which is longer
        // than 44 bytes.
        assertTrue(host.getAppConfig().getLocalFile(activity, path).length() > 44);
    }
}
