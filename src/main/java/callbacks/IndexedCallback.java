package callbacks;

import com.dtf.face.network.APICallback;

import app.faceverify.ModelDownloadUtils;

/**
 * A download step's callback, by kind. Kind 2: the quality model fetched after the face model for
 * an "ALL" request (target is the ChainedDownloadCallback); its outcome completes every "ALL"
 * waiter.
 */
public final class IndexedCallback implements APICallback {
    public final int kind;
    public final Object target;

    public IndexedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess(Object result) {
        ModelDownloadUtils.notifySuccess("ALL");
    }

    @Override
    public void onError(String code, String message, String detail) {
        ModelDownloadUtils.notifyError("ALL", code, message, detail);
    }
}
