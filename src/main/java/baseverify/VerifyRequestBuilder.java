package baseverify;

import com.dtf.face.network.APICallback;

import java.util.HashMap;
import java.util.Map;

/** The verify request's parameters; the callback travels under "callback". */
public final class VerifyRequestBuilder {
    private VerifyRequestBuilder() {
    }

    public static Map<String, Object> build(String zimId, String metaInfo, APICallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("zimId", zimId);
        params.put("metaInfo", metaInfo);
        params.put("callback", callback);
        return params;
    }
}
