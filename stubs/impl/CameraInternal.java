// Stands in for CameraX (outside code that no registry serves): the camera a stream comes from.
package impl;

public interface CameraInternal {
}
