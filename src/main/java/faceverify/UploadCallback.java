/*
 * Passes an upload's result to the controller's listener as text, or reports any failure to the
 * controller as error 902, whatever its code.
 */
package faceverify;

import com.dtf.face.network.APICallback;

import face.FaceVerifyController;

/** The scan video's upload outcome, for its controller: the uploaded name, or error 902. */
public final class UploadCallback implements APICallback<Object> {
    private final FaceVerifyController controller;

    public UploadCallback(FaceVerifyController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(Object fileName) {
        // Read once so that the check and the call see the same listener; a null result arrives as
        // "null".
        FaceVerifyController.Listener listener = controller.listener;
        if (listener != null) {
            listener.onVideoUploaded(String.valueOf(fileName));
        }
    }

    @Override
    public void onError(String code, String message, String detail) {
        controller.onError(902);
    }
}
