package app.net.report;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.bridge.platform.PlatformBridge;
import report.ClientKeys;
import report.ResultDispatcher;
import report.SeqGenerator;

/**
 * Sends the China Unicom login's requests. request() sends one and hands its answer (JSON with
 * resultCode, resultMsg, resultData and seq) to the listener once: over the mobile data network when
 * UrlConfig.netMode is 1, else over the network in use.
 */
public final class RequestSender {
    public static void request(Context context, int type, ResultListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        PlatformBridge callback = new PlatformBridge(new ResultDispatcher(new PlatformBridge(listener), executor));
        if (UrlConfig.netMode == 1) {
            NetworkHelper.getInstance().switchToData(context, new NetworkSwitcher(new RequestSender(), 10000L, context, type, callback), 10000);
        } else {
            executor.execute(new RequestTask(type, context, callback, null));
        }
    }

    /** Sends the request over the given network. */
    public void sendRequest(Context context, int type, Object network, PlatformBridge callback) {
        new Thread(new RequestTask(type, context, callback, network)).start();
    }

    /** The request's query: its type, the app, the session key and a sequence id. */
    public static Map<String, String> buildParams(Context context, int type) {
        Map<String, String> params = new HashMap<>();
        params.put("reqType", String.valueOf(type));
        params.put("packageName", context.getPackageName());
        params.put("key", ClientKeys.sessionKey());
        params.put("seq", SeqGenerator.next());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return params;
    }
}
