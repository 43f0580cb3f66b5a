/*
 * Replaces the locally stored framework with the contents of an archive at a given location, and
 * reports the outcome through an optional callback. syncFramework builds a SyncTask, whose
 * constructor fixes and creates the target folder. runSync then calls sync, which deletes the
 * previous archive for the local store and unzips into that folder. On success it writes a marker
 * file and reports true; a failed unzip reports false and writes no marker.
 */
package com.syvonix.lib.applet.download;

import android.content.Context;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.framework.FrameworkStore;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.StorageUtil;
import com.syvonix.lib.applet.utils.UnzipCallback;
import com.syvonix.lib.applet.utils.ZipUtils;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class LocalFrameworkSyncManager {

    /**
     * Receives true once the unzip succeeded and the marker is written, and false when the unzip
     * reports failure.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    public static class SyncTask {

        private final Context context;
        private final String url;
        private final String path;
        private final ResultCallback callback;

        public SyncTask(Context context, String url, ResultCallback callback) {
            this.context = context;
            // The target sits under the app's private files directory, e.g.
            // <filesDir>/<dirName>/<LOCAL_FIN_STORE_NAME_MD5>/js/environment-0.0.0/framework/,
            // with the same "0.0.0" version that sync passes to the store calls.
            this.path =
                    context.getFilesDir().getAbsolutePath() + File.separator + StorageUtil.getDirName() + "/"
                            + FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5 + "/js/"
                            + "environment-0.0.0/framework/";
            File directory = new File(path);
            // Created up front so the unzip has an existing destination folder.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            this.url = url;
            this.callback = callback;
        }

        public static void runSync(SyncTask task) {
            task.sync();
        }

        private void sync() {
            // Old content is removed first so files from an earlier framework do not mix with the
            // new ones.
            FrameworkStore.removeFrameworkArchive(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, "0.0.0");
            ZipUtils.unzip(url, path, null, null, null, new UnzipCallback() {
                @Override
                public void onFailure(@Nullable String err) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }

                @Override
                public void onSuccess() {
                    // The marker is written only here, after a complete unzip, so its presence
                    // means the folder holds a full extraction.
                    FrameworkStore.createMarkerFile(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, "0.0.0", path);
                    FLog.d("LocalFrameworkSyncManager", "unzip task is done");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            });
        }
    }

    public static void syncFramework(Context context, String url, ResultCallback callback) {
        SyncTask.runSync(new SyncTask(context, url, callback));
    }
}
