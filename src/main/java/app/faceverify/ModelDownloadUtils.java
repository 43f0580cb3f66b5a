package app.faceverify;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import storage.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.bridge.platform.FaceSdkManager;
import app.camera.PhoneScripUtils;
import app.camera.Md5Utils;
import app.codes.CodeUtils;
import executor.ByteDecoder;

/**
 * 模型下载和管理工具类
 */
public abstract class ModelDownloadUtils {

    /**
     * 全局回调（线程安全，去重）
     */
    public static final ConcurrentHashMap<String, List<APICallback>> pendingCallbacks = new ConcurrentHashMap<String, List<APICallback>>();
    /**
     * 触发当前类型（face/quality/all）的所有回调成功
     */
    public static void notifySuccess(String modelType) {
        // The list is removed under the lock but called outside it, so slow callbacks do not block
        // threads registering new requests. A request arriving after the removal starts a fresh
        // download.
        List<APICallback> carr = null;
        synchronized (ModelDownloadUtils.class) {
            carr = ModelDownloadUtils.pendingCallbacks.remove(modelType);
        }
        if (carr != null) {
            for (APICallback callback: carr) {
                callback.onSuccess("SUCCESS");
            }
        }
    }

    /**
     * 触发当前类型所有回调错误
     */
    public static void notifyError(String modelType, String errorCode, String errorMsg, String action) {
        // Same pattern as notifySuccess. The list is gone afterwards, so each callback hears at
        // most one result per download.
        List<APICallback> carr = null;
        synchronized (ModelDownloadUtils.class) {
            carr = ModelDownloadUtils.pendingCallbacks.remove(modelType);
        }

        if (carr != null) {
            for (APICallback callback: carr) {
                callback.onError(errorCode, errorMsg, action);
            }
        }

    }

    /**
     * 启动模型文件下载（若本地不存在）。
     * 先检查 assets 中是否有模型文件，没有时再在本地模型目录中按 md5 查找。
     * 质量模型仅在配置开启质量检测或 force 为 true 时检查。
     * 若所需模型都已齐全，则直接回调成功；否则根据缺失情况决定下载类型（全部下载、仅下载面部模型或仅下载质量模型）并在后台启动下载。
     */
    public static void startModelDownload(Context context,
                                    List extraFaceUrls,
                                    List extraQualityUrls,
                                    boolean force,
                                    APICallback callback) {

        // 检查是否存在同名的assets文件（使用openFd）
        boolean hasFaceAsset = false;
        String faceModelAssetName = "toyger.face.dat";
        try {
            // Any failure opening the asset, including a missing file, counts as no bundled model.
            AssetFileDescriptor afd = context.getAssets().openFd(faceModelAssetName);
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable ignore) { }
                hasFaceAsset = true;
            }
        } catch (Throwable ignore) {}

        // 检查md5本地模型是否存在
        AssetFileDescriptor afd;
        boolean missingFace = false;
        if (!hasFaceAsset) {
            // Hashes every file in the model directory, so this cost grows with the directory
            // size.
            File faceFile = findModelFile(context, "fd4ddd72c85fd5fe2913be520df32ed0");
            if (faceFile == null) {
                missingFace = true;
            }
        }

        // 检查是否启用质量检测
        boolean missingQuality = false;
        String qualityModelAssetName = "toyger.quality.dat";
        AndroidClientConfig dcc= FaceSdkManager.getInstance().getAndroidClientConfig();
        // Unless quality detection is enabled or force is set, the quality model counts as present
        // and is not downloaded here.
        if((dcc != null && dcc.enableQualityConfig()) || force) {

            boolean hasQualityAsset = false;
            try {
                afd = context.getAssets().openFd(qualityModelAssetName);
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (Throwable ignore) { }
                    hasQualityAsset = true;
                }

            } catch (Throwable ignore) { }

            if (!hasQualityAsset) {
                File qualityFile = findModelFile(context, "e047462a83518c799c4082850d19c250");
                if (qualityFile == null) {
                    missingQuality = true;
                }
            }

        }
        // Called on the caller's thread with "ALL" when nothing is missing.
        if(!missingFace && !missingQuality){
            if(callback != null){
                callback.onSuccess("ALL");
            }
            return;
        }


        // Overwritten in every branch below; the last branch means only the quality model is
        // missing.
        String type = "ALL";
        if (missingFace && missingQuality) {
            type = "ALL";
        } else if (missingFace) {
            type = "FACE";
        } else {
            type = "QUALITY";
        }

        // 任意模型下载异常都会走callback
        ModelDownloadDispatcher loadTask = new ModelDownloadDispatcher(
                context, extraFaceUrls, extraQualityUrls, type, force, callback);
        // The callback is registered when the dispatcher runs, not at this point.
        ByteDecoder.execute(loadTask);
    }


    /**
     * 在本地缓存中寻找与md5匹配的模型文件。
     */
    public static File findModelFile(Context context, String md5) {
        String dirPath = getModelDir(context);
        if (!TextUtils.isEmpty(dirPath) && md5 != null) {
            File modelDir = new File(dirPath);
            File[] children = modelDir.listFiles();
            if (children != null && children.length > 0) {
                int length = children.length;

                for(int index = 0; index < length; ++index) {
                    File modelfile = children[index];
                    // Returns the first match in listing order. listFiles order is not defined, so
                    // with duplicates either file may be returned.
                    if (md5.equals(Md5Utils.fileMd5(modelfile.getAbsolutePath()))) {
                        return modelfile;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 清理模型文件目录
     */
    public static void cleanModelDir(Context context) {
        RecordService.getInstance().recordEvent(4, "modelDownload", "status", "clean");
        // Clears the stored model URL together with the files.
        PhoneScripUtils.putSecureString("faceModelURL", null);
        String dirPath = getModelDir(context);
        if (!TextUtils.isEmpty(dirPath)) {
            // Files that could not be deleted are logged by path, not retried.
            ArrayList fails = FileUtils.deleteAll(dirPath);
            if (fails.size() > 0) {
                RecordService.getInstance().recordEvent(2, "modelDownload", "deleteFailList", Arrays.toString(fails.toArray()));
            }
        }
    }
    /**
     * 删除指定的模型文件
     */
    public static void deleteModelFile(Context context, String md5) {
        String dirPath = getModelDir(context);
        if (!TextUtils.isEmpty(dirPath)) {
            File modelDir = new File(dirPath);
            if (modelDir.exists() && modelDir.isDirectory()) {
                File[] children = modelDir.listFiles();
                if (children != null && children.length > 0) {
                    int length = children.length;

                    for(int index = 0; index < length; ++index) {
                        File modelfile = children[index];
                        if (modelfile != null && modelfile.exists()) {
                            // Only the first matching file is deleted. Each non-matching file
                            // before it logs a "md5 match fail" event.
                            if (md5.equals(Md5Utils.fileMd5(modelfile.getAbsolutePath()))) {
                                if (!FileUtils.deleteFile(modelfile)) {
                                    RecordService.getInstance().recordEvent(2, "fileDeleteError", "msg", modelDir.getAbsolutePath());
                                }
                                return;
                            }
                            RecordService.getInstance().recordEvent(2, "fileDeleteError", "msg", "md5 match fail");
                        }
                    }
                } else {
                    RecordService.getInstance().recordEvent(2, "fileDeleteError", "msg", "dir is null or empty");
                }
            }
        }
    }

    /**
     * 获取存放模型文件的文件夹路径
     */
    public static String getModelDir(Context context) {
        // Creating files/dtf/model is a side effect. A failed mkdirs is not reported, and the path
        // is still returned.
        if (null == context) {
            return null;
        } else {
            File fileDir = context.getFilesDir();
            String fileName = null != fileDir ? fileDir.getAbsolutePath() : null;
            if (fileName != null) {
                StringBuilder modelDir = CodeUtils.newBuilder(fileName).append(File.separator).append("dtf").append(File.separator).append("model");
                String modelDirPath = modelDir.toString();
                File modelDirFile = new File(modelDirPath);
                if (!modelDirFile.exists()) {
                    modelDirFile.mkdirs();
                }

                return modelDirPath;
            } else {
                return null;
            }
        }
    }
}
