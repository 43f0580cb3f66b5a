// Stands in for CameraX (outside code that no registry serves): the recorder's audio side. Audio data waits
// in the pending buffer until the first video key frame is cached; then the muxer starts, takes the
// pending data and each later buffer (kept in writtenAudio, in order).
package video;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import encoder.EncoderOutputConfig;
import media.codec.EncodeException;
import media.codec.EncodedData;

public final class Recorder {
    /** Audio copied while no muxer runs. */
    public static final class AudioBuffer extends ArrayDeque<EncodedData> {
        public void enqueue(EncodedData data) {
            addLast(data);
        }
    }

    public EncoderOutputConfig audioOutputConfig;
    public EncodeException audioEncodeError;
    /** 3 when audio is disabled. */
    public int audioState;
    public Object mediaMuxer;
    public boolean stopping;
    public final AudioBuffer pendingAudioBuffer = new AudioBuffer();
    public EncodedData cachedVideoData;
    public final List<byte[]> writtenAudio = new ArrayList<>();

    public void startMuxer(RecordingRecord record) {
        mediaMuxer = record;
        while (!pendingAudioBuffer.isEmpty()) {
            writeAudioData(pendingAudioBuffer.pollFirst(), record);
        }
    }

    public void writeAudioData(EncodedData data, RecordingRecord record) {
        writtenAudio.add(data.bytes());
    }
}
