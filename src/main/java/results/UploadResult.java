package results;

/** An upload's outcome and, on failure, its message. */
public final class UploadResult {
    public final boolean success;
    public final String message;

    public UploadResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
