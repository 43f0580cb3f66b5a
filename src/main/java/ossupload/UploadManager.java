package ossupload;

import java.util.ArrayList;
import java.util.List;

import app.bridge.platform.PlatformBridge;
import app.font.DispatchTask;
import files.FileUtils;
import results.UploadResult;
import upload.UploadFile;

/**
 * The verification's file upload to OSS: the files, then the extra files. start(UploadListener) uploads
 * them; after a failure the bridge's retry rule decides: try again (once switched to the backup bucket,
 * at most LIMIT tries), or give up the upload so that the photos (items) go inline with the verification.
 * start(upload.UploadListener) hands the queued files to the batch upload, which tells the listener of
 * each file and of the end. A manager made with a Listener and error codes reports its extra content's
 * upload to that listener.
 */
public final class UploadManager {
    public static final int LIMIT = 3;
    /** The verification's upload queue. */
    public static final UploadManager instance = new UploadManager(null);
    /** The manager of the running verification. */
    public static UploadManager current = instance;

    /** Told whether all the extra content went up. */
    public interface Listener {
        void onExtraContentUploadSuccess();

        void onExtraContentUploadFailed();
    }

    public final ArrayList<UploadItem> items = new ArrayList<>();
    public final ArrayList<UploadItem> files = new ArrayList<>();
    public final ArrayList<UploadItem> extraFiles = new ArrayList<>();
    public final Object config;
    public final Listener listener;
    private final List<String> errorCodes;
    public boolean usingBackup;
    private int tries;

    public UploadManager(Object config) {
        this.config = config;
        this.listener = null;
        this.errorCodes = new ArrayList<>();
    }

    /** errorCodes: the code reported when the extra file at that index fails. */
    public UploadManager(Listener listener, List<String> errorCodes) {
        this.config = null;
        this.listener = listener;
        this.errorCodes = errorCodes;
    }

    /** The error code for a failed file; a file with no code of its own reports the general "Z6004". */
    public static String getErrorCode(UploadManager manager, int index) {
        return index >= 0 && index < manager.errorCodes.size() ? manager.errorCodes.get(index) : "Z6004";
    }

    public synchronized void reset() {
        files.clear();
        extraFiles.clear();
    }

    public synchronized void add(UploadItem item) {
        files.add(item);
    }

    private synchronized void queue() {
        current = this;
        items.clear();
        items.addAll(files);
        items.addAll(extraFiles);
    }

    public void start(UploadListener listener) {
        queue();
        tries = 0;
        usingBackup = false;
        new PlatformBridge(this).retryWithBackupConfig(0, 0, LIMIT, listener);
    }

    /** Hands the queued files to the batch upload (DispatchTask), which tells the listener. */
    public void start(upload.UploadListener listener) {
        queue();
        ArrayList<UploadFile> batch = new ArrayList<>();
        for (UploadItem item : items) {
            batch.add(new UploadFile(batch.size(), String.valueOf(item.type), item.fileName, item.content, item.ossConfig));
        }
        if (batch.isEmpty()) {
            listener.onFinish(0, 0, null, new String[0]);
            return;
        }
        new DispatchTask(null, batch, listener, 4).run();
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
