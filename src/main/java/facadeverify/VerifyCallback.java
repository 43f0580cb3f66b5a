package facadeverify;

/** Receives a verification service's HTTP answer (its code and body) or failure, with the caller's tag. */
public interface VerifyCallback {
    void onSuccess(int code, String body, Object tag);

    void onError(int code, String message, Object tag);
}
