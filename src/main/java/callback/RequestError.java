package callback;

/** A one-tap login request's failure: its code and message. */
public final class RequestError {
    public final int code;
    public final String message;

    public RequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static RequestError of(int code) {
        return new RequestError(code, code == 102223 ? "response parse error" : "request error");
    }
}
