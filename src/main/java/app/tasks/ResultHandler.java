package app.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import app.params.LoginParams;
import authn.LoginBusiness;
import authn.LoginCallback;

/**
 * The gateway's answer to a login step (kind 16: scrip and token): a good answer keeps the scrip
 * and token in the login's values; the result code and description go to the caller.
 */
public final class ResultHandler {
    public final LoginBusiness business;
    public final LoginParams params;
    public final LoginCallback callback;
    public final int kind;

    public ResultHandler(LoginBusiness business, LoginParams params, LoginCallback callback, int kind) {
        this.business = business;
        this.params = params;
        this.callback = callback;
        this.kind = kind;
    }

    public void onResponse(String body) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            json = new JSONObject();
            try {
                json.put("resultCode", "102102").put("desc", "bad answer");
            } catch (JSONException ignored) {
            }
        }
        String code = json.optString("resultCode");
        if ("103000".equals(code)) {
            params.putString("phonescrip", json.optString("phonescrip"));
            params.putString("token", json.optString("token"));
            params.putBoolean("isGotScrip", true);
        }
        callback.onResult(code, json.optString("desc"), params, json);
    }
}
