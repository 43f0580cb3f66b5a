// Stands in for CameraX (outside code that no registry serves): a surface request that was cancelled.
package camera;

public class RequestCancelledException extends RuntimeException {
    public RequestCancelledException(String message) {
        super(message);
    }
}
