package app.faceverify;

import android.content.Context;

import com.dtf.face.network.APICallback;

import java.util.ArrayList;
import java.util.List;

import baseverify.ModelFetcher;
import callbacks.IndexedCallback;

/**
 * 链式下载回调：face模型完成后触发 quality下载
 */
public final class ChainedDownloadCallback implements APICallback {
    public final Context context;
    public final List urls;
    public final boolean force;

    public ChainedDownloadCallback(Context context, ArrayList urls, boolean force) {
        this.context = context;
        this.urls = urls;
        this.force = force;
    }

    /**
     * Runs after the face model succeeds and starts the quality download; the face result is not
     * used.
     */
    @Override
    public final void onSuccess(Object obj) {
        String result = (String) obj;
        // 人脸模型下载完成后再下载质量模型
        new ModelFetcher("e047462a83518c799c4082850d19c250").download(this.context, this.urls, this.force, new IndexedCallback(2, this));
        return;
    }

    /**
     * A face failure is reported to every ALL callback, and the quality download is never started.
     */
    @Override
    public final void onError(String errorCode, String errorMsg, String errorDetail) {
        // 任一失败，整体失败
        ModelDownloadUtils.notifyError("ALL", errorCode, errorMsg, errorDetail);
    }
}
