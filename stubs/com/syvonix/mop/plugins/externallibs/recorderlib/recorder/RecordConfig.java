package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Stand-in for the audio-record library (see RecordHelper): what to record (source, sample rate,
 * channels), where, in which file format, and for how long at most (ms; 0: no limit).
 */
public class RecordConfig {

    /** The file formats, with their file name extensions. */
    public enum RecordFormat {
        MP3(".mp3"), WAV(".wav"), PCM(".pcm"), AAC(".aac");

        private final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private RecordFormat format = RecordFormat.WAV;
    private String recordDir;
    private long maxDuration;

    public int getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    /** The channels that channelConfig names. */
    int getChannelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
    }

    public RecordFormat getFormat() {
        return format;
    }

    public void setFormat(RecordFormat format) {
        this.format = format;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }
}
