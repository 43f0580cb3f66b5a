package face.loading;

import android.os.Message;

import com.dtf.face.network.APICallback;

/** The models' download: ready sends the prepared message (916); a failed download is the network error Z1040. */
public final class ModelDownloadCallback implements APICallback {
    public final FaceLoadingActivity activity;
    public final Message message;

    public ModelDownloadCallback(FaceLoadingActivity activity, Message message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onSuccess(Object result) {
        activity.handler.sendMessage(message);
    }

    @Override
    public void onError(String code, String errorMessage, String detail) {
        activity.sendErrorMessage("Z1040");
    }
}
