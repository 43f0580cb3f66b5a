/*
 * onSuccess reads verifyCode from the JSON answer, records it with the certify id and the time
 * taken, and branches to passed or failed, which subclasses override to change where the verdict
 * goes; onError forwards without recording.
 */
package facenet;

import com.alibaba.fastjson.JSON;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import verify.ValidateParams;

/**
 * The cloud's verdict on a device verification, recorded and handed to the caller: passed ("Z5120") or
 * not. VerifyDeviceCallback hands the same verdict to a ValidateCallback.
 */
public class VerifyResultCallback implements APICallback<String> {
    private final long startTime;
    private final ValidateParams params;
    private final String action;
    private final APICallback callback;

    public VerifyResultCallback(long startTime, ValidateParams params, String action, APICallback callback) {
        this.startTime = startTime;
        this.params = params;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) {
        // A missing verifyCode yields null, which is not Z5120 and so goes to failed.
        String verifyCode = JSON.parseObject(response).getString("verifyCode");
        RecordService.getInstance().recordEvent(2, action, "zimId", params.certifyId, "code", verifyCode,
                "cost", String.valueOf(System.currentTimeMillis() - startTime));
        // The constant comes first so that a null code compares false instead of throwing.
        if ("Z5120".equals(verifyCode)) {
            passed(response);
        } else {
            failed(verifyCode, response);
        }
    }

    protected void passed(String response) {
        callback.onSuccess(response);
    }

    /**
     * The verify code becomes the error code, with the whole answer as its detail.
     */
    protected void failed(String verifyCode, String response) {
        callback.onError(verifyCode, "verify failed", response);
    }

    @Override
    public void onError(String code, String message, String detail) {
        callback.onError(code, message, detail);
    }
}
