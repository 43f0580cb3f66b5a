// Stands in for CameraX (outside code that no registry serves): what an encoder reports.
package media.codec;

import encoder.EncoderOutputConfig;

public interface EncoderCallback {
    void onOutputConfigUpdate(EncoderOutputConfig config);

    void onEncodeError(EncodeException error);

    void onAudioData(EncodedData data);

    void onReset();

    void onStop();
}
