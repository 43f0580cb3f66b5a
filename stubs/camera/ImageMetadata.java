// Stands in for CameraX (outside code that no registry serves): a captured frame's metadata (ImageInfo).
package camera;

public interface ImageMetadata {
    long getTimestamp();
}
