package network;

import com.dtf.face.network.APICallback;
import com.dtf.face.network.ZimServer;

import java.util.HashMap;
import java.util.Map;

import executor.ByteDecoder;

/** The face flow's client of the verification service; requests run on the flow's worker thread. */
public final class ApiClient {
    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public void initZim(Map<String, Object> params, APICallback callback) {
        final Map<String, Object> request = new HashMap<>(params);
        request.remove("callback");
        ByteDecoder.execute(() -> ZimServer.initZim(request, callback));
    }
}
