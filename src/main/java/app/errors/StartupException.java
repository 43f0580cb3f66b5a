package app.errors;

/** Thrown when a startup component can't be found, created or ordered. */
public final class StartupException extends RuntimeException {
    public StartupException(Throwable cause) {
        super(cause);
    }
}
