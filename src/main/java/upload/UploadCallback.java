package upload;

import com.dtf.face.network.APICallback;

import java.util.Map;

/**
 * The outcome of one file's upload, written to the waiting batch's map ("result", and "msg" on a
 * failure) under the batch's lock, which is then notified.
 */
public final class UploadCallback implements APICallback<Object> {
    private final Map<String, Object> result;
    private final Object lock;

    public UploadCallback(Map<String, Object> result, Object lock) {
        this.result = result;
        this.lock = lock;
    }

    @Override
    public void onSuccess(Object ignored) {
        synchronized (lock) {
            result.put("result", true);
            lock.notifyAll();
        }
    }

    @Override
    public void onError(String code, String message, String detail) {
        synchronized (lock) {
            result.put("result", false);
            result.put("msg", message);
            lock.notifyAll();
        }
    }
}
