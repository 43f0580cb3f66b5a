package app.faceverify;

import android.util.Pair;

import com.dtf.face.network.APICallback;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 模型文件下载任务封装类
 */
public final class ModelDownloadTask implements Runnable {
    public final String dirPath;
    public final String fileName;
    public final String url;
    public final String md5;
    public final int retryCount;

    public ModelDownloadTask(String dirPath, String fileName, String url, String md5) {
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.url = url;
        this.md5 = md5;
        // Always 0 here, so downloadWithRetry makes a single attempt.
        this.retryCount = 0;
    }

    /**
     * 任务执行体：若目标文件不存在则下载，
     * 然后从 pendingCallbacks 中取出当前URL对应的回调，逐个通知成功或失败。
     */
    @Override
    public final void run() {
        File file = new File(dirPath + File.separator + fileName);
        Pair<File, String> res = null;
        String errMsg = "UNKNOWN";
        // When the file is already present nothing is downloaded and res stays null, so callbacks
        // get onSuccess(null).
        if (!file.exists()) {
            // 开始下载
            res = FileDownloader.downloadWithRetry(retryCount, url, dirPath, fileName, md5);
            if (res != null) {
                file = res.first;
                // On failure res.first is null and res.second carries the error code, such as
                // "MD5-ERROR".
                errMsg = (String) res.second;
            } else {
                file = null;
            }
        }
        
        // 取出并通知等待该URL的全部回调
        synchronized (FileDownloader.class) {
            // Callbacks run while the FileDownloader.class lock is held.
            CopyOnWriteArrayList<APICallback> cbs = FileDownloader.pendingCallbacks.remove(url);
            if (file != null) {
                 // 下载成功
                for (APICallback callback : cbs) {
                    callback.onSuccess(res);
                }
            } else {
                for (APICallback callback : cbs) {
                    callback.onError("DOWNLOAD-ERROR", errMsg, null);
                }
            }
        }
    }
}
