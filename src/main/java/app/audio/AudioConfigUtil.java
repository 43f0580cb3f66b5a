package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

import app.encoder.EncoderDefaults;
import app.media.AudioSpec;
import v2.CameraLog;

/** Settles a recording's audio source, sample format and sample rate from its spec and the device. */
public final class AudioConfigUtil {
    private AudioConfigUtil() {
    }

    /** The spec's source, or the camcorder microphone when the spec leaves it open. */
    public static int getAudioSource(AudioSpec spec) {
        return spec.source == -1 ? MediaRecorder.AudioSource.CAMCORDER : spec.source;
    }

    /** The spec's sample format, or 16-bit PCM when the spec leaves it open. */
    public static int getAudioFormat(AudioSpec spec) {
        return spec.sourceFormat == -1 ? AudioFormat.ENCODING_PCM_16BIT : spec.sourceFormat;
    }

    /**
     * The spec's sample rate (the profile's when the spec leaves it open) if the device records it with
     * these channels and format; else the supported default rate nearest to it; else the wanted rate.
     */
    public static int selectSampleRate(int specSampleRate, int channelCount, int audioFormat, int profileSampleRate) {
        int wanted = specSampleRate == -1 ? profileSampleRate : specSampleRate;
        if (isSupported(wanted, channelCount, audioFormat)) {
            return wanted;
        }
        List<Integer> candidates = new ArrayList<>(EncoderDefaults.DEFAULTS);
        candidates.sort((a, b) -> Integer.compare(Math.abs(a - wanted), Math.abs(b - wanted)));
        for (int rate : candidates) {
            if (isSupported(rate, channelCount, audioFormat)) {
                return rate;
            }
        }
        CameraLog.warn("AudioConfigUtil", "No supported sample rate near " + wanted + "Hz");
        return wanted;
    }

    private static boolean isSupported(int sampleRate, int channelCount, int audioFormat) {
        if (sampleRate <= 0 || channelCount <= 0) {
            return false;
        }
        int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        return AudioRecord.getMinBufferSize(sampleRate, channelMask, audioFormat) > 0;
    }
}
