/*
 * Collects four audio values in public fields and turns them into an immutable Settings once every
 * one is set. -1 marks a value as unset, so -1 can never be a real setting.
 */
package app.settings;

/** Builds a recording's settled audio settings; a value left at -1 is missing and refused. */
public final class AudioSettingsBuilder {
    public int audioSource = -1;
    public int sampleRate = -1;
    public int channelCount = -1;
    public int audioFormat = -1;

    public Settings build() {
        // Gathers every missing name before throwing, so one error reports them all, e.g. with
        // only sampleRate and audioFormat set: "Missing required properties: audioSource
        // channelCount".
        String missing = "";
        if (audioSource == -1) {
            missing += " audioSource";
        }
        if (sampleRate == -1) {
            missing += " sampleRate";
        }
        if (channelCount == -1) {
            missing += " channelCount";
        }
        if (audioFormat == -1) {
            missing += " audioFormat";
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        return new Settings(audioSource, sampleRate, channelCount, audioFormat);
    }

    /** The settled audio settings of a recording. */
    public static final class Settings {
        public final int audioSource;
        public final int sampleRate;
        public final int channelCount;
        public final int audioFormat;

        /**
         * The constructor is package-private, so code outside this package gets a Settings only
         * through build.
         */
        Settings(int audioSource, int sampleRate, int channelCount, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.audioFormat = audioFormat;
        }
    }
}
