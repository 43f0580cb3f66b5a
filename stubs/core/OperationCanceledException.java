// Stands in for CameraX (outside code that no registry serves): a camera operation cancelled by a newer one or
// by the camera going inactive.
package core;

public final class OperationCanceledException extends Exception {
    public OperationCanceledException(String message) {
        super(message);
    }
}
