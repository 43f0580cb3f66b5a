/*
 * Runs its base's check but sends the verdict to a ValidateCallback: success with no body, a
 * failure with its verify code, or a server error's code and message.
 */
package facenet;

import validation.ValidateCallback;
import verify.ValidateParams;

/** The cloud's verdict on a verification: passed ("Z5120"), failed, or a server error. */
public final class VerifyDeviceCallback extends VerifyResultCallback {
    private final ValidateCallback callback;

    public VerifyDeviceCallback(long startTime, ValidateParams params, String action, ValidateCallback callback) {
        // The base gets no APICallback, so every method that would use it is overridden here; the
        // base's onSuccess still parses and records the answer.
        super(startTime, params, action, null);
        this.callback = callback;
    }

    @Override
    protected void passed(String response) {
        callback.onSuccess();
    }

    @Override
    protected void failed(String verifyCode, String response) {
        callback.onValidateFail(verifyCode, "verify failed", response);
    }

    @Override
    public void onError(String code, String message, String detail) {
        callback.onServerError(code, message);
    }
}
