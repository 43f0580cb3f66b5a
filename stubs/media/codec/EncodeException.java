// Stands in for CameraX (outside code that no registry serves): an encoder's failure.
package media.codec;

public final class EncodeException extends Exception {
    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
