package app.plugin;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import app.messaging.MethodResult;

/** Answers the Dart app's calls on the main thread, as its channel requires. */
public final class ResultDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Hands map to result, on the main thread; method names the call being answered (null for the pending one). */
    public void dispatch(Map<String, Object> map, MethodResult result, String method) {
        handler.post(() -> result.success(map));
    }
}
