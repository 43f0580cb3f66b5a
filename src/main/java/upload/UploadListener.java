package upload;

/** Follows a batch of file uploads: each file's failure or success, errors, and the batch's end. */
public interface UploadListener {
    /** Returns true when the failure ends the batch. */
    boolean onUploadError(int index, String directory, String fileName, String errorMessage);

    boolean onUploadSuccess(int index, String directory, String fileName);

    void onErrorMessage(String[] messages);

    void onFinish(int uploadedCount, int totalCount, String region, String[] uploadedFiles);
}
