package app.media;

/** What a recording asks of its audio: source, sample format, sample rate and channels; -1 leaves one to the device. */
public final class AudioSpec {
    public final int source;
    public final int sourceFormat;
    public final int sampleRate;
    public final int channelCount;

    public AudioSpec(int source, int sourceFormat, int sampleRate, int channelCount) {
        this.source = source;
        this.sourceFormat = sourceFormat;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
