package app.net.report;

/** The China Unicom login's switches: keep answers in the token cache, and log them. */
public final class AuthConfig {
    public static boolean cacheEnabled = true;
    public static boolean logEnabled;

    private AuthConfig() {
    }
}
