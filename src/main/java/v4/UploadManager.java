package v4;

import java.util.List;

/**
 * The face verification's upload of its extra content (one file per index): it tells its listener
 * whether all files went up, and names the error code of a file that failed.
 */
public final class UploadManager {
    public interface Listener {
        void onExtraContentUploadSuccess();

        void onExtraContentUploadFailed();
    }

    public final Listener listener;
    private final List<String> errorCodes;

    /** errorCodes: the code reported when the file at that index fails. */
    public UploadManager(Listener listener, List<String> errorCodes) {
        this.listener = listener;
        this.errorCodes = errorCodes;
    }

    /** The error code for a failed file; a file with no code of its own reports the general "Z6004". */
    public static String getErrorCode(UploadManager manager, int index) {
        return index >= 0 && index < manager.errorCodes.size() ? manager.errorCodes.get(index) : "Z6004";
    }
}
