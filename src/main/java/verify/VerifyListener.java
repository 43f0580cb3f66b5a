package verify;

/** The e-ID verification's outcomes, as the verification service reports them. */
public interface VerifyListener {
    void onError(String code, String message);

    void onNextVerify(int step, String data);

    void onServerError(String code, String message);

    void onSuccess();

    void onValidateFail(String subCode, String subMessage, String serverResult);
}
