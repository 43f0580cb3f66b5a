package app.faceverify;

import com.dtf.face.network.APICallback;

/**
 * 单模型加载回调（face 或 quality）
 */
public final class ModelTypeCallback implements APICallback {
    /**
     * Any value other than 0 is treated as QUALITY.
     */
    public final int modelType; // 0: FACE, 1: QUALITY

    public ModelTypeCallback(int modelType) {
        this.modelType = modelType;
    }

    /**
     * Completes every callback waiting under the type's key, not only the one that started the
     * download.
     */
    @Override
    public void onSuccess(Object obj) {
        String result = (String) obj;
        // 通知该类型的全部回调成功
        switch (modelType) {
            case 0:
                ModelDownloadUtils.notifySuccess("FACE");
                return;
            default:
                ModelDownloadUtils.notifySuccess("QUALITY");
        }
    }

    @Override
    public void onError(String errorCode, String errorMsg, String errorDetail) {
        switch (modelType) {
            case 0:
                ModelDownloadUtils.notifyError("FACE", errorCode, errorMsg, errorDetail);
                return;
            default:
                ModelDownloadUtils.notifyError("QUALITY", errorCode, errorMsg, errorDetail);
        }
    }
}
