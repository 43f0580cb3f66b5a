package app.faceverify;

import android.content.Context;
import android.util.Pair;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.log.RecordService;

import java.io.File;

import app.camera.PhoneScripUtils;
import encoding.ByteEncoder;

/**
 * 语言文件下载任务封装类
 */

public final class LanguageDownloadTask implements Runnable {
    public final String url;
    public final Context context;
    public final String fileName;
    public final String version;
    public final File file;
    public final String language;
    public final String group;

    public LanguageDownloadTask(String url,
                         Context context,
                         String fileName,
                         String version,
                         File file,
                         String language,
                         String group) {
        this.url = url;
        this.context = context;
        this.fileName = fileName;
        this.version = version;
        this.file = file;
        this.language = language;
        this.group = group;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String filePath = context.getCacheDir() + "/dtf/lang/";
        String fileURL = this.url;
        // Retry count 0 means one attempt with no checksum. A file already present under fileName
        // is returned without downloading.
        Pair<File, String> pair = FileDownloader.downloadWithRetry(0,fileURL, filePath, this.fileName, null);

        if (pair == null || pair.first == null) {
            String language = this.language;
            String group = this.group;
            // The flag key is "<group>_<language>": group "a" and language "en" give "a_en". True
            // marks a failed download.
            PhoneScripUtils.putBoolean(String.format("%s_%s", group, language), true);
            RecordService.getInstance().recordEvent(4, "MultiLanException", "downloadErrMsg", fileURL);
            return;
        }

        // 下载成功，更新语言文件，如果版本为占位版本，获取新的版本号，并重命名文件
        String fileVersion = this.version;
        // The placeholder version is replaced by the file's "version" field. The path is rewritten
        // wherever "v000000" appears in it.
        if ("v000000".equals(fileVersion)) {
            File file = this.file;
            String version = "";

            try {
                JSONObject json = LocalizedStrings.readJson(file);
                if (json.containsKey("version")) {
                    String newVersion = json.getString("version");
                    String newPath = file.getAbsolutePath().replace("v000000", newVersion);
                    File newFile = new File(newPath);
                    boolean renamed = file.renameTo(newFile);
                    // The new version is recorded only when the rename worked. Otherwise, and on
                    // bad JSON, updateLanguage is skipped.
                    if (renamed) {
                        version = newVersion;
                    }
                }
            } catch (JSONException ignore) { }

            if (!ByteEncoder.isEmpty(version)) {
                LocalizedStrings.updateLanguage(context, this.language, version, this.group);
            }
        } else {
            LocalizedStrings.updateLanguage(context, this.language, fileVersion, this.group);
        }

        String language = this.language;
        String group = this.group;
        // Cleared even when the placeholder version could not be resolved.
        PhoneScripUtils.putBoolean(String.format("%s_%s", group, language), false);
    }

}
