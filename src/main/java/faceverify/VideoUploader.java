package faceverify;

import android.content.Context;

import com.dtf.face.config.OSSConfig;
import com.dtf.face.network.APICallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import api.Uploader;
import app.bridge.platform.FaceSdkManager;

/**
 * Uploads the scan's video (name.mp4 in the app's files) with the session's OSS settings, on its own
 * thread. start() fails when there is no video or no OSS settings.
 */
public final class VideoUploader {
    private final File file;
    private final String name;
    private final APICallback callback;

    public VideoUploader(Context context, String name, APICallback callback) {
        this.file = new File(context.getFilesDir(), name + ".mp4");
        this.name = name;
        this.callback = callback;
    }

    public void start() throws IOException {
        OSSConfig config = FaceSdkManager.getInstance().getOssConfig();
        if (config == null) {
            throw new IllegalStateException("No OSS settings for the video");
        }
        byte[] content = Files.readAllBytes(file.toPath());
        Map<String, Object> request = new HashMap<>();
        request.put("fileName", name + ".mp4");
        request.put("fileContent", content);
        request.put("ossConfig", config);
        new Thread(() -> Uploader.getInstance().upload(request, callback), "VideoUploader").start();
    }
}
