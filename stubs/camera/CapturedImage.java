// Stands in for CameraX (outside code that no registry serves): a captured frame (ImageProxy) with
// its metadata; close() gives the frame back.
package camera;

public class CapturedImage implements AutoCloseable {
    private final ImageMetadata metadata;
    public boolean closed;

    public CapturedImage(ImageMetadata metadata) {
        this.metadata = metadata;
    }

    public ImageMetadata getMetadata() {
        return metadata;
    }

    @Override
    public void close() {
        closed = true;
    }
}
