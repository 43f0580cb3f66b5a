package auth;

/** Receives the China Unicom pre-login answer as JSON text. */
public interface TokenListener {
    void onResult(String json);
}
