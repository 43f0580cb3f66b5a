/*
 * Checks how CameraCaptureAdapter, built from an AudioSpec and an AudioProfileInfo, resolves
 * recording audio settings. A -1 in the spec leaves that field open. An open source or format
 * falls back to CAMCORDER and 16-bit PCM, and an open channel count or sample rate comes from the
 * profile. Values set in the spec win over the profile, and resolution fails when neither side
 * gives a channel count.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import app.core.AudioProfileInfo;
import app.media.AudioSpec;
import app.settings.AudioSettingsBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A recording's audio settings resolved by CameraCaptureAdapter's provider role from its spec and the device profile. */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsResolveTest {
    /**
     * get returns a plain Object, hence the cast to Settings.
     */
    private static AudioSettingsBuilder.Settings resolve(AudioSpec spec, AudioProfileInfo profile) {
        return (AudioSettingsBuilder.Settings) new CameraCaptureAdapter(spec, profile).get();
    }

    @Test
    public void anOpenSpecTakesTheProfileAndTheDefaults() {
        AudioSettingsBuilder.Settings settings = resolve(new AudioSpec(-1, -1, -1, -1), new AudioProfileInfo(2, 48000));
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, settings.audioSource);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, settings.audioFormat);
        assertEquals(2, settings.channelCount);
        assertEquals(48000, settings.sampleRate);
    }

    @Test
    public void theSpecOverridesTheProfile() {
        AudioSettingsBuilder.Settings settings = resolve(
                new AudioSpec(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, 16000, 1),
                new AudioProfileInfo(2, 48000));
        assertEquals(MediaRecorder.AudioSource.MIC, settings.audioSource);
        assertEquals(1, settings.channelCount);
        assertEquals(16000, settings.sampleRate);
    }

    @Test
    public void noChannelCountAnywhereIsRefused() {
        try {
            // Both spec and profile carry -1 for channels while the rate, 44100, is known, so only
            // the channel count is missing.
            resolve(new AudioSpec(-1, -1, 44100, -1), new AudioProfileInfo(-1, 44100));
            fail("the channel count is missing");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("channelCount"));
        }
    }
}
