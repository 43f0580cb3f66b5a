package ossupload;

import java.util.ArrayList;

import app.bridge.platform.PlatformBridge;
import files.FileUtils;
import results.UploadResult;

/**
 * The verification's file upload. start() uploads the files, then the extra files, to OSS; after a
 * failure the bridge's retry rule decides: try again (once switched to the backup bucket, at most
 * LIMIT tries), or give up the upload so that the photos (items) go inline with the verification.
 */
public final class UploadManager {
    public static final int LIMIT = 3;
    /** The manager of the running verification. */
    public static UploadManager current = new UploadManager(null);

    public final ArrayList<UploadItem> items = new ArrayList<>();
    public final ArrayList<UploadItem> files = new ArrayList<>();
    public final ArrayList<UploadItem> extraFiles = new ArrayList<>();
    public final Object config;
    public boolean usingBackup;
    private int tries;

    public UploadManager(Object config) {
        this.config = config;
    }

    public void start(UploadListener listener) {
        current = this;
        items.clear();
        items.addAll(files);
        items.addAll(extraFiles);
        new PlatformBridge(this).retryWithBackupConfig(0, 0, LIMIT, listener);
    }

    /** State 1 uploads the files; state 2 ends the upload with the photos to go inline. */
    public void upload(int state, Object config, UploadListener listener) {
        if (state == 2) {
            listener.onUploadEnd(false);
            return;
        }
        tries++;
        for (UploadItem item : items) {
            UploadResult result = FileUtils.uploadToOss(item.ossConfig.OssEndPoint, item.ossConfig.AccessKeyId,
                    item.ossConfig.AccessKeySecret, item.ossConfig.SecurityToken, item.ossConfig.BucketName,
                    item.fileName, item.content);
            if (!result.success) {
                listener.onErrorMessage(new String[] {"errMsg", result.message, "file", item.fileName});
                new PlatformBridge(this).retryWithBackupConfig(1, tries, LIMIT, listener);
                return;
            }
        }
        listener.onUploadEnd(true);
    }

    public void fail(UploadListener listener, String message) {
        listener.onErrorMessage(new String[] {"errMsg", message});
        listener.onUploadEnd(false);
    }
}
