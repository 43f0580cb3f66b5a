// Stands in for CameraX (outside code that no registry serves): an encoder's output format.
package encoder;

import android.media.MediaFormat;

public final class EncoderOutputConfig {
    public final MediaFormat mediaFormat;

    public EncoderOutputConfig(MediaFormat mediaFormat) {
        this.mediaFormat = mediaFormat;
    }
}
