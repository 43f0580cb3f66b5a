package app.encoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The sample rates that audio recording falls back on, in Hz. */
public final class EncoderDefaults {
    public static final List<Integer> DEFAULTS = Collections.unmodifiableList(Arrays.asList(8000, 11025, 16000, 22050, 32000, 44100, 48000));

    private EncoderDefaults() {
    }
}
