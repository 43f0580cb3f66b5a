package authn;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import app.params.LoginParams;

/**
 * The one-tap login's request side: its handler runs the request's timeout, and a result, with its
 * code and description, goes to the listener on that handler.
 */
public final class LoginClient {
    public interface TokenListener {
        void onGetTokenComplete(JSONObject result);
    }

    public final Handler handler;
    private final TokenListener listener;

    public LoginClient(Handler handler, TokenListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void deliverResult(String code, String message, LoginParams params, JSONObject json) {
        JSONObject result = json == null ? new JSONObject() : json;
        try {
            if (!result.has("resultCode")) {
                result.put("resultCode", code);
            }
            if (!result.has("desc")) {
                result.put("desc", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.post(() -> listener.onGetTokenComplete(result));
    }
}
