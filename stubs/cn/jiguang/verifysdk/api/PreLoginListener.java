// Stands in for the JVerification login SDK (outside code that no registry serves): its pre-login result callback.
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface PreLoginListener {
    void onResult(int code, String message, JSONObject operatorReturn);
}
