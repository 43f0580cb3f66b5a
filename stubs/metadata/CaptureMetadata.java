// Stands in for CameraX (outside code that no registry serves): frame metadata that carries the
// capture result the frame was taken with.
package metadata;

import camera.ImageMetadata;
import core.CaptureResultData;

public final class CaptureMetadata implements ImageMetadata {
    public final CaptureResultData captureResult;
    private final long timestamp;

    public CaptureMetadata(CaptureResultData captureResult, long timestamp) {
        this.captureResult = captureResult;
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
