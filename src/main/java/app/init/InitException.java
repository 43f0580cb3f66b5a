package app.init;

/** A camera that could not be read while the camera list was set up. */
public final class InitException extends Exception {
    public InitException(String message, Throwable cause) {
        super(message, cause);
    }
}
