package sso;

import org.json.JSONObject;

/** The answer to the one-tap login's configuration request. */
public interface SsoResultListener {
    void onSsoResult(String resultCode, String resultMessage, JSONObject json);
}
