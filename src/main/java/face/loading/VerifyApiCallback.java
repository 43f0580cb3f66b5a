package face.loading;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.Protocol;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.network.APICallback;

import app.bridge.platform.FaceSdkManager;

/**
 * The answer to the verify request: the server's client configuration is kept for the session and
 * the models are prepared; an error goes to the screen's error step. An answer for a verify id the
 * session no longer runs is dropped.
 */
public final class VerifyApiCallback implements APICallback {
    public final FaceLoadingActivity activity;
    public final String zimId;
    public final long startTime = System.currentTimeMillis();

    public VerifyApiCallback(FaceLoadingActivity activity, String zimId) {
        this.activity = activity;
        this.zimId = zimId;
    }

    @Override
    public void onSuccess(Object result) {
        FaceSdkManager manager = FaceSdkManager.getInstance();
        if (manager.isResultHandled(System.currentTimeMillis() - startTime, zimId, "initZim")) {
            return;
        }
        JSONObject response = JSON.parseObject((String) result);
        JSONObject config = response.getJSONObject("androidClientConfig");
        AndroidClientConfig clientConfig = new AndroidClientConfig();
        if (config != null) {
            clientConfig.clientExtParams = config.getJSONObject("clientExtParams");
            clientConfig.clientExtParamStr = clientConfig.clientExtParams == null ? null : clientConfig.clientExtParams.toJSONString();
        }
        Protocol protocol = new Protocol();
        protocol.protocolContent = new ProtocolContent();
        protocol.protocolContent.androidClientConfig = clientConfig;
        manager.protocol = protocol;
        manager.clientConfig = clientConfig;
        activity.runOnUiThread(() -> FaceLoadingActivity.prepareModels(activity));
    }

    @Override
    public void onError(String code, String message, String detail) {
        if (!FaceSdkManager.getInstance().isResultHandled(System.currentTimeMillis() - startTime, zimId, "initZim")) {
            activity.sendErrorMessage(code);
        }
    }
}
