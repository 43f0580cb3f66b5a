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

    public NfcVerifyCallback(NfcReadActivity nfcReadActivity, String str, long j) {
        this.activity = nfcReadActivity;
        this.token = str;
        this.startTime = j;
    }

    @Override
    public final void onError(String str, String str2) {
        RecordService.getInstance().recordEvent(4, "netVerifyRes", "status", "fail", "msg", ApiParamCheck.concat("Nfc onError, code=", str, " errMsg=", str2));
        // Each outcome reaches l() only when isResultHandled returns false for the time elapsed
        // since startTime and this token.
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // Z1028 is passed through unchanged. Every other client error code becomes Z1027.
            if ("Z1028".equals(str)) {
                this.activity.l("Z1028");
            } else {
                this.activity.l("Z1027");
            }
        }
    }

    @Override
    public final void onNextVerify(int i, String str) {
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // Reports "3003" whatever the arguments are.
            this.activity.l("3003");
        }
    }

    @Override
    public final void onServerError(String str, String str2) {
        RecordService.getInstance().recordEvent(4, "netVerifyRes", "status", "fail", "msg", ApiParamCheck.concat("Server Internal onError, code=", str, " errMsg=", str2));
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // Server errors forward the server's code unchanged.
            this.activity.l(str);
        }
    }

    @Override
    public final void onSuccess() {
        // Success is logged only after the handled check. The failure paths log first.
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            RecordService.getInstance().recordEvent(2, "netVerifyRes", "status", "success", "verify", "success");
            this.activity.l("Z5120");
        }
    }

    @Override
    public final void onValidateFail(String str, String str2, String str3) {
        RecordService.getInstance().recordEvent(2, "netVerifyRes", "status", "success", "verify", "false", "msg", CodeUtils.concatFive("Nfc onValidateFail, retCodeSub=", str, " retMessageSub=", str2, " srvRes=").append(str3).toString());
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - this.startTime, this.token, "nfcVerify")) {
            // The reported code is the sub code prefixed with "VerifyError|".
            this.activity.l(ApiParamCheck.join("VerifyError|", str));
        }
    }
}
