package app.errors;

/** The location SDK used before its privacy terms were set up as required. */
public final class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
