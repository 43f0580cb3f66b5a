package ossupload;

/** Follows the verification's file upload. */
public interface UploadListener {
    /** The error's details, as name and value pairs. */
    void onErrorMessage(String[] pairs);

    /** The upload ended: uploaded, or (not uploaded) the photos go inline with the verification. */
    void onUploadEnd(boolean uploaded);
}
