package app.messaging;

/** The answer to a call from the Dart app: a result or an error. */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);
}
