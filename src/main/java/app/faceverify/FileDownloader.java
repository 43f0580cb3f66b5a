package app.faceverify;

import android.text.TextUtils;
import android.util.Pair;

import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import storage.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.camera.Md5Utils;
import app.codes.CodeUtils;

/**
 * 文件下载工具
 */
public abstract class FileDownloader {
    /**
     * 用于管理下载状态，确保相同URL的文件不会被重复下载，从而提高效率并避免资源浪费。
     */
    public static final ConcurrentHashMap<String, CopyOnWriteArrayList<APICallback>> pendingCallbacks = new ConcurrentHashMap<String, CopyOnWriteArrayList<APICallback>>();

    /**
     * 带重试机制的文件下载实现。
     * 1. 参数校验：若 URL 或保存路径为空，直接返回 null。
     * <p>
     * 2. 文件名处理：如果未指定文件名，则通过 URL 生成唯一的文件名（使用 MD5）。
     * <p>
     * 3. 已存在判断：如果目标文件已经存在，则直接返回该文件及其路径。
     * <p>
     * 4.下载文件
     *
     * @param retryCount 下载失败时的最大重试次数
     * @param url        文件的远程URL地址
     * @param dirPath    文件保存的本地目录路径
     * @param fName      可选的文件名；若为空则根据URL自动生成
     * @param md5        文件预期的MD5值用于校验完整性
     * @return Pair<File, String>: 文件已存在时返回文件对象与绝对路径字符串，下载成功时返回文件对象与URL，失败则返回 null 或包含错误信息的 Pair。
     */

    public static Pair<File, String> downloadWithRetry(int retryCount, String url, String dirPath, String fName, String md5) {
        // Returns null when url or dirPath is empty. Otherwise the second element is the absolute
        // path for a file already present, or the url after a download. On failure it is an error
        // code ("MD5-ERROR" or "RETRY-OVER") paired with a null file.
        Pair<File, String> result = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(dirPath)) {
            boolean retry = true;
            String fileName;
            if (TextUtils.isEmpty(fName)) {
                // Without a name the file is named by the url's MD5 hex, so the same url always
                // maps to the same file.
                fileName = Md5Utils.md5Hex(url.getBytes());
            } else {
                fileName = fName;
            }
            // 目标文件路径
            File realFile = new File(com.syvonix.lib.applet.api.i.b_2.concat(CodeUtils.newBuilder(dirPath), File.separator, fileName));
            // 文件已存在则直接返回
            if (realFile.exists()) {
                result = new Pair<File, String>(realFile, realFile.getAbsolutePath());
            } else {
                // Starting at -1 gives retryCount + 1 attempts: 0 means one try, 2 means three.
                int tryCount = -1;
                BufferedInputStream bistream = null;
                OutputStream outstream = null;

                while (retry && tryCount < retryCount) {
                    try {
                        // 确保保存路径存在
                        File saveFilePath = new File(dirPath);
                        if (!saveFilePath.exists() && !saveFilePath.exists()) {
                            saveFilePath.mkdirs();
                        }

                        // Http下载文件
                        URL urlC = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) urlC.openConnection();
                        conn.setRequestMethod("GET");
                        // Connect waits up to 5 s and each read up to 10 s. A timeout throws and
                        // counts as a failed attempt.
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(10000);
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.connect();

                        File targetFile = new File(dirPath + File.separator + fileName);

                        urlC.openConnection();
                        // 创建bis流
                        bistream = new BufferedInputStream(conn.getInputStream());
                        // 输出流
                        outstream = new FileOutputStream(targetFile);
                        // 具体存储文件
                        byte[] buff = new byte[1024];
                        int len;
                        while ((len = bistream.read(buff)) != -1) {
                            outstream.write(buff, 0, len);
                        }

                        // A checksum mismatch deletes the file and ends the loop without further
                        // attempts.
                        if (!TextUtils.isEmpty(md5)) {
                            if (md5.equals(Md5Utils.fileMd5(targetFile.getAbsolutePath()))) {
                                result = new Pair<File, String>(targetFile, url);
                                retry = false;
                            } else {
                                FileUtils.deleteFile(targetFile);
                                result = new Pair<File, String>(null, "MD5-ERROR");
                                retry = false;
                            }
                        } else {
                            result = new Pair<File, String>(targetFile, url);
                            retry = false;
                        }
                    } catch (Throwable th) {
                        // 文件下载失败，删除异常不完整的文件，重新下载
                        retry = true;
                        // Kept as the result if every remaining attempt also fails.
                        result = new Pair<File, String>(null, "RETRY-OVER");
                        RecordService.getInstance().recordException(th);
                        FileUtils.deleteFile(realFile);
                    } finally {
                        // Counted in finally, so failed and successful attempts both use up the
                        // budget.
                        tryCount++;

                        try {
                            if (bistream != null) {
                                bistream.close();
                            }

                            if (outstream != null) {
                                outstream.close();
                            }
                        } catch (Throwable th) {
                            RecordService.getInstance().recordException(th);
                        }
                    }
                }

                // Only reached when the loop never ran, that is, retryCount below 0. The pair then
                // names the target path without any download.
                if (null == result) {
                    result = new Pair<File, String>(realFile, realFile.getAbsolutePath());
                }
            }
        }
        return result;
    }
}
