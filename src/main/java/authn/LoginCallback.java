/*
 * Receives the outcome of a login step: result code, description, the shared LoginParams and the
 * JSON result.
 */
package authn;

import org.json.JSONObject;

import app.params.LoginParams;

public interface LoginCallback {
    void onResult(String resultCode, String desc, LoginParams loginParams, JSONObject result);
}
