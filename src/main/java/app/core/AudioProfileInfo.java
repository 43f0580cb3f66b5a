package app.core;

/** The audio part of the device's recording profile for a quality: its channels and sample rate. */
public final class AudioProfileInfo {
    public final int channelCount;
    public final int sampleRate;

    public AudioProfileInfo(int channelCount, int sampleRate) {
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }
}
