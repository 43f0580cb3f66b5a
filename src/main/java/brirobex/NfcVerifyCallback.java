/*
 * Turns the outcome of an NFC verification request into a result code passed to the activity's l.
 * Every callback first asks FaceSdkManager.isResultHandled, giving the time elapsed since
 * startTime, the token and the "nfcVerify" tag. A code is forwarded only when that call returns
 * false. Error and validation outcomes are recorded before that check, but a success is recorded
 * only after it.
 */
package brirobex;

import com.dtf.face.log.RecordService;
import com.dtf.face.nfc.ui.NfcReadActivity;

import app.bridge.platform.FaceSdkManager;
import app.codes.CodeUtils;

import util.ApiParamCheck;

import verify.VerifyListener;

public final class NfcVerifyCallback implements VerifyListener {
    public final NfcReadActivity activity;
    public final String token;
    public final long startTime;

    public NfcVerifyCallback(NfcReadActivity activity, String token, long startTime) {
        this.activity = activity;
        this.token = token;
        this.startTime = startTime;
    }

    @Override
    public final void onError(String code, String message) {
        RecordService.getInstance().recordEvent(4, "netVerifyRes", "status", "fail", "msg", ApiParamCheck.concat("Nfc onError, code=", code, " errMsg=", message));
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // Only "Z1028" passes through unchanged; every other code, null included, is reported
            // as "Z1027".
            if ("Z1028".equals(code)) {
                this.activity.l("Z1028");
            } else {
                this.activity.l("Z1027");
            }
        }
    }

    @Override
    public final void onNextVerify(int step, String data) {
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // The step and data arguments are ignored; any request for a further step ends with
            // code "3003".
            this.activity.l("3003");
        }
    }

    @Override
    public final void onServerError(String code, String message) {
        RecordService.getInstance().recordEvent(4, "netVerifyRes", "status", "fail", "msg", ApiParamCheck.concat("Server Internal onError, code=", code, " errMsg=", message));
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // The server's code is forwarded exactly as received, with no mapping.
            this.activity.l(code);
        }
    }

    @Override
    public final void onSuccess() {
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            RecordService.getInstance().recordEvent(2, "netVerifyRes", "status", "success", "verify", "success");
            this.activity.l("Z5120");
        }
    }

    @Override
    public final void onValidateFail(String subCode, String subMessage, String serverResult) {
        RecordService.getInstance().recordEvent(2, "netVerifyRes", "status", "success", "verify", "false", "msg", CodeUtils.concatFive("Nfc onValidateFail, retCodeSub=", subCode, " retMessageSub=", subMessage, " srvRes=").append(serverResult).toString());
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // The code sent joins "VerifyError|" with the server's sub-code.
            this.activity.l(ApiParamCheck.join("VerifyError|", subCode));
        }
    }
}
