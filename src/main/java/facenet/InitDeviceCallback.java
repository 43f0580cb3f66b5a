package facenet;

import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

/**
 * The cloud's answer to a device init (and, as OcrDeviceCallback, to an OCR request), recorded with its
 * time and handed to the caller.
 */
public class InitDeviceCallback implements APICallback<String> {
    private final long startTime;
    protected final APICallback callback;
    private final String zimId;
    private final String action;

    public InitDeviceCallback(long startTime, APICallback callback, String zimId, String action) {
        this.startTime = startTime;
        this.callback = callback;
        this.zimId = zimId;
        this.action = action;
    }

    @Override
    public void onSuccess(String response) {
        RecordService.getInstance().recordEvent(2, action, "zimId", zimId, "cost", String.valueOf(System.currentTimeMillis() - startTime));
        answer(response);
    }

    /** Hands the recorded answer to the caller. */
    protected void answer(String response) {
        callback.onSuccess(response);
    }

    @Override
    public void onError(String code, String message, String detail) {
        RecordService.getInstance().recordEvent(4, action, "zimId", zimId, "code", code);
        callback.onError(code, message, detail);
    }
}
