package baseverify;

import android.content.Context;

import com.dtf.face.network.APICallback;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.faceverify.FileDownloader;
import app.faceverify.ModelDownloadTask;
import app.faceverify.ModelDownloadUtils;

/**
 * Fetches one model, known by its MD5, into the model folder. The URLs are mirrors tried in order:
 * a mirror that cannot be reached passes on to the next, while one that serves a file with the
 * wrong MD5 ends the fetch with that error. Success hands the model's path to the callback.
 */
public final class ModelFetcher {
    public final String md5;

    public ModelFetcher(String md5) {
        this.md5 = md5;
    }

    public void download(Context context, List urls, boolean force, APICallback callback) {
        if (force) {
            ModelDownloadUtils.deleteModelFile(context, md5);
        } else {
            File present = ModelDownloadUtils.findModelFile(context, md5);
            if (present != null) {
                callback.onSuccess(present.getAbsolutePath());
                return;
            }
        }
        String dir = ModelDownloadUtils.getModelDir(context);
        String fileName = md5 + ".dat";
        String error = "NO-URL";
        for (Object item : urls) {
            String url = (String) item;
            boolean[] done = new boolean[1];
            String[] failure = new String[1];
            CopyOnWriteArrayList<APICallback> waiting = new CopyOnWriteArrayList<>();
            waiting.add(new APICallback() {
                @Override
                public void onSuccess(Object result) {
                    done[0] = true;
                }

                @Override
                public void onError(String code, String message, String detail) {
                    failure[0] = message;
                }
            });
            FileDownloader.pendingCallbacks.put(url, waiting);
            new ModelDownloadTask(dir, fileName, url, md5).run();
            if (done[0]) {
                callback.onSuccess(new File(dir, fileName).getAbsolutePath());
                return;
            }
            error = failure[0];
            if (!"RETRY-OVER".equals(error)) {
                callback.onError("DOWNLOAD-ERROR", error, url);
                return;
            }
        }
        callback.onError("DOWNLOAD-ERROR", error, null);
    }
}
