package network;

import org.json.JSONObject;

/** Receives a one-tap login request's result code, description and body. */
public interface ResultListener {
    void onResult(String resultCode, String desc, JSONObject result);
}
