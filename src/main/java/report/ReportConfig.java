package report;

/** Whether answers are decrypted from their raw bytes (true) or as Base64 text of a URL-encoded answer. */
public final class ReportConfig {
    public static boolean nativeCipher;

    private ReportConfig() {
    }
}
