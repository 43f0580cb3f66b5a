package facenet;

import com.alibaba.fastjson.JSON;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import validation.ValidateCallback;
import verify.ValidateParams;

/** The cloud's verdict on a verification: passed ("Z5120"), failed, or a server error. */
public final class VerifyDeviceCallback implements APICallback<String> {
    private final long startTime;
    private final ValidateParams params;
    private final String action;
    private final ValidateCallback callback;

    public VerifyDeviceCallback(long startTime, ValidateParams params, String action, ValidateCallback callback) {
        this.startTime = startTime;
        this.params = params;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) {
        String verifyCode = JSON.parseObject(response).getString("verifyCode");
        RecordService.getInstance().recordEvent(2, action, "zimId", params.certifyId, "code", verifyCode,
                "cost", String.valueOf(System.currentTimeMillis() - startTime));
        if ("Z5120".equals(verifyCode)) {
            callback.onSuccess();
        } else {
            callback.onValidateFail(verifyCode, "verify failed", response);
        }
    }

    @Override
    public void onError(String code, String message, String detail) {
        callback.onServerError(code, message);
    }
}
