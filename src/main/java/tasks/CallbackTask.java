/*
 * Forwards an upload's success or error to an optional caller callback; on error it first records
 * an "uploadDeviceInfosError" event with the code and the number of entries in the request's
 * "logs" list.
 */
package tasks;

import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import java.util.List;
import java.util.Map;

import app.bridge.platform.PlatformBridge;

/** The cloud's answer to an upload of device logs: the caller learns of it, failures are recorded. */
public final class CallbackTask implements APICallback<String> {
    public final PlatformBridge bridge;
    public final APICallback callback;
    public final Map request;
    public final int kind;

    public CallbackTask(PlatformBridge bridge, APICallback callback, Map request, int kind) {
        this.bridge = bridge;
        this.callback = callback;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void onSuccess(String response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    @Override
    public void onError(String code, String message, String detail) {
        // A missing "logs" entry is counted as 0, so the event is still recorded.
        List logs = (List) request.get("logs");
        RecordService.getInstance().recordEvent(4, "uploadDeviceInfosError", "code", code, "count", String.valueOf(logs == null ? 0 : logs.size()));
        // The event is recorded before the caller hears of the error, and a null callback means
        // only the record is made.
        if (callback != null) {
            callback.onError(code, message, detail);
        }
    }
}
