package oss;

import com.dtf.face.network.APICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.Uploader;
import upload.UploadListener;

/**
 * The verification's upload queue: items are added after a reset, then start() uploads them in order
 * and tells the listener of each file and of the end. A failure the listener answers true to ends the
 * queue there.
 */
public final class UploadManager {
    public static final UploadManager instance = new UploadManager();

    private final List<UploadItem> items = new ArrayList<>();

    public synchronized void reset() {
        items.clear();
    }

    public synchronized void add(UploadItem item) {
        items.add(item);
    }

    public void start(UploadListener listener) {
        List<UploadItem> queue;
        synchronized (this) {
            queue = new ArrayList<>(items);
        }
        int uploaded = 0;
        List<String> names = new ArrayList<>();
        String bucket = null;
        for (int i = 0; i < queue.size(); i++) {
            UploadItem item = queue.get(i);
            Map<String, Object> request = new HashMap<>();
            request.put("fileName", item.fileName);
            request.put("fileContent", item.content);
            request.put("ossConfig", item.ossConfig);
            String[] error = new String[1];
            Uploader.getInstance().upload(request, new APICallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onError(String code, String message, String detail) {
                    error[0] = message == null ? code : message;
                }
            });
            bucket = item.ossConfig.BucketName;
            if (error[0] != null) {
                if (listener.onUploadError(i, item.type, item.fileName, error[0])) {
                    return;
                }
            } else {
                uploaded++;
                names.add(item.type + "/" + item.fileName);
                listener.onUploadSuccess(i, item.type, item.fileName);
            }
        }
        listener.onFinish(uploaded, queue.size(), bucket, names.toArray(new String[0]));
    }
}
