package com.syvonix.lib.applet.api.file

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Base64
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.modules.ext.getFileExtension
import com.syvonix.lib.applet.modules.ext.getMimeType
import com.syvonix.lib.applet.modules.ext.getMimeTypeForExtension
import com.syvonix.lib.applet.modules.ext.isValidUrl
import com.syvonix.lib.applet.modules.ext.orDefaultFrom
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.media.MediaFile
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.ssl.FinSSLSocketUtil
import com.syvonix.lib.applet.utils.ContentUriUtil
import com.syvonix.lib.applet.utils.FileSizeUtil
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.PackageFiles
import com.syvonix.lib.applet.utils.TaskRunner
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.lib.applet.widget.CommonDialog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Needs an Activity as its context for chooseFile. The context is also used for resources, content
 * reading and starting viewer activities.
 */
internal class FileModuleHandler(
    private val context: Context,
    private val host: Host
) {

    companion object {

        private const val TAG = "FileModuleHandler"

        /**
         * Read cap of 104,857,600 bytes that readFile applies only when the event name is exactly
         * "readFile".
         */
        private const val MAX_NATIVE_BUFFER_SIZE = 100 * 1024 * 1024
        /**
         * Cap of 31,457,280 bytes that readFile applies under any event name other than
         * "readFile".
         */
        private const val MAX_DATA_READ_LIMIT = 30 * 1024 * 1024
        /**
         * Per-entry cap of 52,428,800 bytes. checkZipEntry compares it with the requested length,
         * or with the entry's declared size when the length is -1.
         */
        private const val MAX_ZIP_ENTRY_READ_SIZE = 50 * 1024 * 1024

    }

    /**
     * Single worker thread that runs sendChosenFiles, so picked files are copied off the UI
     * thread, one request after another.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Taken from the host on first use. Every virtual-to-local path conversion in this class goes
     * through it.
     */
    private val appConfig: AppConfig
            by lazy {
                host.appConfig
            }

    /**
     * The directory providers are lazy. Each is built from appConfig on first access and is only
     * asked for its writable directory.
     */
    private val usrDirProvider: AppletUsrDirProvider
            by lazy {
                AppletUsrDirProvider.createByAppConfig(context, appConfig)
            }

    /**
     * Destination of the files copied in by sendChosenFiles. Their tmp_ names make the returned
     * paths pass isTempPath.
     */
    private val tempDirProvider: AppletTempDirProvider
            by lazy {
                AppletTempDirProvider.createByAppConfig(context, appConfig)
            }

    /**
     * Backs getStoreDirPath. saveTempFile writes into that directory and getSavedFileList lists
     * it.
     */
    private val storeDirProvider: AppletStoreDirProvider
            by lazy {
                AppletStoreDirProvider.createByAppConfig(context, appConfig)
            }

    /**
     * Extensions that openDocument accepts, compared after the requested type has been
     * lower-cased.
     */
    private val supportExtensions: Set<String> by lazy {
        setOf<String>()
    }

    /**
     * Wrappers like this run the worker on the calling thread and only send the resulting Pair
     * through handleResult. The matching Sync methods return the same JSON as a string.
     */
    fun accessFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, accessFile(event, param), callback)
    }

    fun writeExistingFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, writeExistingFile(event, param), callback)
    }

    /**
     * Unlike the other wrappers, the read runs through TaskRunner with param as its input. On
     * success data is either the decoded text or, for originalEncoding binary, the temporary URL
     * held in the Triple's third slot.
     */
    fun readFileAsync(event: String, param: JSONObject, callback: ICallback) {
        TaskRunner
            .create(param) { _, input ->
                readFile(event, input)
            }
            .onResult { result ->
                if (result.first) {
                    // second is null only in the binary-URL case, so the elvis picks the URL
                    // there.
                    callback.onSuccess(apiOk(event).put("data", result.second ?: result.third))
                } else {
                    // On failure second holds the message, which apiFail attaches to the event.
                    callback.onFail(apiFail(event, result.second.orEmpty()))
                }
            }
            .attachTo(host)
            .start()
    }

    fun readZipEntriesAsync(event: String, param: JSONObject, callback: ICallback) {
        // The engine config decides the variant. The async-engine path reads entry bytes and
        // dispatches them into J2V8, while the other only describes entries with URLs for later
        // loading.
        val result = if (host.jsRuntime().engineConfig().useAsyncEngine()) {
            readZipEntriesJs(event, param)
        } else {
            readZipEntries(event, param)
        }
        handleResult(event, result, callback)
    }

    fun removeStoreFile(event: String, param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (filePath.isValidFlag) {
            val localFilePath = resolveLocalPath(filePath)
            val file = File(localFilePath)
            if (file.exists()) {
                file.delete()
                callback.onSuccess(apiOk(event))
            } else {
                callback.onFail(apiFail(event, "file not exists"))
            }
        } else {
            callback.onFail(apiFail(event, "not a store filePath"))
        }
    }

    fun renameFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, renameFile(event, param), callback)
    }

    fun removeDirectory(event: String, param: JSONObject, callback: ICallback) {
        val dirPath = param.optString("dirPath")
        // optString turns a JSON true into "true", so true enables recursion, while a missing key,
        // "", "false" or "null" disables it. Any other string, even "0", counts as true.
        val recursive = param.optString("recursive", "").let {
            it != "false" && it != "null" && it.isNotEmpty()
        }
        // Only usr paths may be removed. Temp and store paths are refused before any disk access.
        if (dirPath.isUsrPath) {
            handleResult(event, removePath(event, dirPath, recursive), callback)
        } else {
            callback.onFail(apiFail(event, "permission denied, open $dirPath"))
        }
    }

    fun saveTempFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, saveTempFile(event, param), callback)
    }

    /**
     * Shared handler for calls this module does not implement; it replies "not supported" without
     * reading param.
     */
    fun unsupported(event: String, param: JSONObject, callback: ICallback) {
        callback.onFail(apiFail(event, "not supported"))
    }

    fun removeFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, removeFile(event, param), callback)
    }

    fun unzipFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, unzipFile(event, param), callback)
    }

    fun writeFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, writeFile(event, param), callback)
    }

    /**
     * Sync variants drop the success flag and return the apiOk or apiFail JSON as text.
     */
    fun accessFileSync(event: String, param: JSONObject): String {
        return accessFile(event, param).second.toString()
    }

    fun copyFileAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, copyFile(event, param), callback)
    }

    fun copyFileSync(event: String, param: JSONObject): String {
        return copyFile(event, param).second.toString()
    }

    fun makeDirectoryAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, makeDirectory(event, param), callback)
    }

    fun makeDirectorySync(event: String, param: JSONObject): String {
        return makeDirectory(event, param).second.toString()
    }

    fun readDirectoryAsync(event: String, param: JSONObject, callback: ICallback) {
        handleResult(event, readDirectory(event, param), callback)
    }

    /**
     * Uses readDirectory but moves the files array to the key data. Sync callers therefore read
     * the listing under data, and async callers under files.
     */
    @Throws(JSONException::class)
    fun readDirectorySync(event: String, param: JSONObject): String {
        val result = readDirectory(event, param).second
        if (result.has("files")) {
            result.put("data", result.opt("files"))
            result.remove("files")
        }

        return result.toString()
    }

    /**
     * Reads a whole local file as text for callers that pass a url rather than a filePath. The
     * reply holds only data or errMsg, with no event prefix.
     */
    fun readFileData(param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        if (url.isNotEmpty() && (url.startsWith("finfile://usr/") || url.startsWith("finfile://") || url.startsWith(
                "file:"
            ))
        ) {
            val filePath = if (url.startsWith("finfile://")) {
                AbsAppletDirProvider.convertFinFilePath(context, appConfig, url)
            } else {
                url.substring(5)
            }

            val data = FileUtils2.readFileContent(File(filePath))

            // Null or empty content, including a zero-byte file, ends in the bare "fail" message.
            if (!data.isNullOrEmpty()) {
                callback.onSuccess(JSONObject().put("data", data))
                return
            }
            callback.onFail(
                JSONObject().put("errMsg", "fail")
            )
        } else {

            callback.onFail(
                JSONObject().put("errMsg", "url is empty or invalid")
            )
        }
    }


    /** The whole file (a finfile:// or package path) as Base64. */
    fun fileToBase64(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        // The file is looked up before the blank check. It is only used once filePath is known to
        // be non-blank and isFile has ruled out directories and missing paths.
        val file = appConfig.getLocalFile(context, filePath)
        if (filePath.isBlank() || !file.isFile) {
            callback.fail("no such file or directory $filePath")
            return
        }
        // Encodes on a TaskRunner worker. The whole file is loaded into memory, and NO_WRAP keeps
        // the Base64 on a single line.
        TaskRunner.create { Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) }
            .onResult { callback.onSuccess(JSONObject().put("data", it)) }
            .onError { callback.fail(it.localizedMessage.orEmpty()) }
            .attachTo(host)
            .start()
    }

    /**
     * Accepts any virtual path form, not only store paths, and checks only that the resolved file
     * exists.
     */
    fun getSavedFileInfo(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (filePath.isEmpty()) {
            callback.onFail(apiFail("getSavedFileInfo", "filePath is empty"))
            return
        }

        val realFilePath = resolveLocalPath(filePath)
        if (!File(realFilePath).exists()) {
            callback.onFail(apiFail("getSavedFileInfo", "file not exist"))
            return
        }

        try {
            val size = FileSizeUtil.getSize(File(realFilePath))
            // lastModified is in milliseconds, and dividing by 1000 reports whole seconds, e.g.
            // 5,999 ms becomes 5.
            val createTime = File(realFilePath).lastModified() / 1000
            callback.onSuccess(
                JSONObject()
                    .put("size", size)
                    .put("createTime", createTime)
            )
        } catch (e: Exception) {
            FLog.e(TAG, "getSavedFileInfo assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Lists plain files directly in the store directory. Subdirectories are skipped, and a null
     * listFiles (missing or unreadable directory) gives an empty fileList.
     */
    fun getSavedFileList(callback: ICallback) {
        val storeDirPath = getStoreDirPath()
        val dirFile = File(storeDirPath)

        val result = JSONObject()
        val fileList = JSONArray()
        dirFile.listFiles()?.filter { it.isFile }?.forEach {
            val filePath = buildFinFileUrl(it)
            val size = FileSizeUtil.getSize(it)
            val createTime = it.lastModified() / 1000
            fileList.put(
                JSONObject()
                    .put("filePath", filePath)
                    .put("size", size)
                    .put("createTime", createTime)
            )
        }

        try {
            result.put("fileList", fileList)
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FLog.e(TAG, "getSavedFileList assemble result exception!")
            callback.onFail()
        }
    }

    fun removeFileSync(event: String, param: JSONObject): String {
        return removeFile(event, param).second.toString()
    }

    fun renameFileSync(event: String, param: JSONObject): String {
        return renameFile(event, param).second.toString()
    }

    fun saveTempFileSync(event: String, param: JSONObject): String {
        return saveTempFile(event, param).second.toString()
    }

    fun writeFileSync(event: String, param: JSONObject): String {
        return writeFile(event, param).second.toString()
    }

    fun writeExistingFileSync(event: String, param: JSONObject): String {
        return writeExistingFile(event, param).second.toString()
    }

    fun removeDirectorySync(event: String, param: JSONObject): String {
        val dirPath = param.optString("dirPath")
        val recursive = param.optString("recursive", "").let {
            it != "false" && it != "null" && it.isNotEmpty()
        }
        return if (dirPath.isUsrPath) {
            removePath(event, dirPath, recursive).second.toString()
        } else {
            apiFailString(event, "permission denied, open $dirPath")
        }
    }

    /**
     * Hashes the file on a TaskRunner thread and replies with {digest: hex}. The algorithm name
     * goes straight to MessageDigest.getInstance, so an unknown name surfaces through onError as a
     * failure.
     */
    fun computeFileDigest(event: String, param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        var digestAlgorithm = param.optString("digestAlgorithm")
        // A blank or missing digestAlgorithm falls back to md5. JCA matches algorithm names
        // without regard to case, so "MD5" and "sha-256" work too.
        if (digestAlgorithm.isNullOrBlank()) {
            digestAlgorithm = "md5"
        }

        if (TextUtils.isEmpty(filePath)) {
            callback.fail("filePath is empty")
            return
        }

        val realFilePath = resolveLocalPath(filePath)
        val file = File(realFilePath)
        if (!file.exists()) {
            callback.fail("file not exists")
            return
        }

        TaskRunner
            .create {
                // hex digest of the whole file content
                val messageDigest = MessageDigest.getInstance(digestAlgorithm)
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(8192)
                    // Streams in 8 KiB chunks, so memory use does not grow with the file size;
                    // read returns -1 at the end of the stream.
                    var read = input.read(buffer)
                    while (read != -1) {
                        messageDigest.update(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }
                // %02x prints each byte as two unsigned lowercase hex digits: byte -1 becomes "ff"
                // and 10 becomes "0a". An MD5 digest therefore gives 32 characters.
                messageDigest.digest().joinToString("") { "%02x".format(it) }
            }
            .onResult { digest ->
                callback.onSuccess(JSONObject().put("digest", digest))
            }
            .onError { error ->
                callback.onFail(apiFail(event, error.localizedMessage.orEmpty()))
            }
            .start()
    }

    /**
     * Opens the system content picker. The outcome arrives later in onActivityResult, which
     * matches on request code 1, the same code passed to startActivityForResult here.
     */
    fun chooseFile(event: String, param: JSONObject, callback: ICallback) {
        if (context !is Activity) {
            callback.onFail(apiFail(event))
            return
        }

        // count defaults to 100. It is kept in chooseCount so that onActivityResult can cut the
        // picked list down to it.
        val count = param.optInt("count", 100)
        chooseCount = count

        val type = param.optString("type")
        val extension = param.optJSONArray("extension")

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Multiple selection is offered only when more than one file was requested.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
        when (type) {
            "image" -> {
                intent.type = "image/*"
            }
            "video" -> {
                intent.type = "video/*"
            }
            "file" -> {
                intent.type = "application/*"
            }
            else -> {
                intent.type = "*/*"
            }
        }

        if (type == "file" && extension != null && extension.length() > 0) {
            if (extension.length() == 1) {
                val extensionPart = extension.getString(0)
                val mimeType = getMimeTypeForExtension(extensionPart)
                intent.type = mimeType ?: "*/*"
            } else {
                intent.type = "*/*"
                val extensionList =
                    mutableListOf<String>().apply { for (i in 0 until extension.length()) add(extension.getString(i)) }
                val mimes =
                    mutableListOf<String>().apply { for (e in extensionList) getMimeTypeForExtension(e)?.let { add(it) } }
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
            }
        }
        if (type == "file" && (extension == null || extension.length() == 0)) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "application/*",
                "text/*",
                "audio/*",
                "font/*",
                "message/*",
                "model/*",
                "multipart/*",
                "x-world/*",
                "chemical/*",
                "x-conference/*",
                "x-epoc/*",
                "x-music/*",
                "x-world/*",
                "x-shader/*",
                "drawing/*",
                "example/*",
                "javascript/*",
                "xml/*"
            ))
        }

        // For multiple selection, a non-cancelable notice showing count appears first. The picker
        // starts only when the user confirms, and a launch error is reported as a plain failure.
        if (count > 1) {
            val dialog = CommonDialog(context).also { dialog ->
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setTitleText(context.getString(R.string.finapplet_choose_file_count_notice_title))
                dialog.setContent(
                    context.getString(
                        R.string.finapplet_choose_file_count_notice,
                        count
                    ), false, ""
                )
                dialog.setSingleButton()
                dialog.setConfirmButton(
                    context.getString(R.string.fin_applet_confirm),
                    object : CommonDialog.OnConfirmListener {
                        override fun onConfirm(s: String, fromCheckBox: Boolean) {
                            try {
                                callback.startActivityForResult(intent, 1)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                callback.onFail(apiFail(event))
                            }
                        }
                    }
                )
            }
            dialog.show()
        } else {
            try {
                // Single-file requests launch the picker at once.
                callback.startActivityForResult(intent, 1)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail(apiFail(event))
            }
        }
    }

    /**
     * Opens a local file in an external viewer. If the resolved path is missing, it is retried
     * with every "store" in it replaced by "temp", e.g. /x/store/a.pdf becomes /x/temp/a.pdf.
     */
    fun openDocument(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (filePath.isBlank()) {
            callback.onFail(apiFail("openDocument", "invalid data"))
            return
        }

        val realFilePath = resolveLocalPath(filePath)
        var file = File(realFilePath)
        if (!file.exists()) {
            val tempFilePath = realFilePath.replace("store", "temp")
            file = File(tempFilePath)
            if (!file.exists()) {
                callback.onFail(apiFail("openDocument", "invalid data"))
                return
            }
        }

        // fileType falls back to the file's own extension when not given, and the lower-cased
        // value must be in supportExtensions.
        val fileTypeParam = param.optString("fileType")
        val fileType = fileTypeParam.let {
            if (it.isEmpty()) file.getFileExtension() else it
        }

        if (fileType.lowercase(Locale.getDefault()) !in supportExtensions) {
            callback.onFail(apiFail("openDocument", "fileType not supported"))
            return
        }

        val mimeType = getMimeTypeForExtension(fileTypeParam)
        openFileWithIntent(file, mimeType ?: getMimeType(file))
        // Success is reported as soon as the chooser is started, not when a viewer actually opens
        // the file.
        callback.onSuccess(null)
    }

    /**
     * Other request codes are ignored. A non-OK result, such as the user backing out, is reported
     * through cancelAsFail.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // When MediaFile.fromIntent finds nothing, the intent's extras bundle is tried.
                // The list is then passed through MediaFile.resolve against context before use.
                var mediaFileList = MediaFile.fromIntent(data)
                if (mediaFileList.isNullOrEmpty()) {
                    mediaFileList = MediaFile.fromBundle(data?.extras)
                }
                mediaFileList = MediaFile.resolve(context, mediaFileList)

                // Copying runs on the executor, and sendChosenFiles posts its callback back to the
                // UI thread.
                executor.execute {
                    // A chooseCount of 0 means no limit. Otherwise only the first chooseCount
                    // picks are kept, e.g. count 3 with 5 picked sends 3.
                    val list = if (chooseCount > 0) mediaFileList.take(chooseCount) else mediaFileList
                    sendChosenFiles(list, callback)
                }
            } else {
                callback.cancelAsFail()
            }
        }
    }

    /**
     * Copies each picked item into the temp directory and replies with a tempFiles array. The
     * first item that fails to land on disk fails the whole request, and the items copied before
     * it are not reported.
     */
    private fun sendChosenFiles(mediaFileList: List<MediaFile>, callback: ICallback) {
        try {
            val result = JSONObject()
            val tempFiles = JSONArray()
            mediaFileList.forEach { mediaFile ->
                val mimeType = mediaFile.getMimeType(context)
                // The type label comes from the MIME prefix. Anything that is not image or video,
                // including a null MIME type, is reported as file.
                val type = when {
                    mimeType?.startsWith("image") == true -> "image"
                    mimeType?.startsWith("video") == true -> "video"
                    else -> "file"
                }

                val fileInputResult = ContentUriUtil.read(context, mediaFile.getUri(), mimeType)

                var fileName = "tmp_${System.currentTimeMillis()}"
                // The suffix comes from MimeTypeMap, or else from the MIME subtype: a type
                // MimeTypeMap does not know, like application/x-foo, gives tmp_<millis>.x-foo.
                // With no usable MIME type the name has no extension.
                var nameSuffix = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (nameSuffix.isNullOrBlank()) {
                    if (mimeType != null && mimeType.lastIndexOf("/") >= 0) {
                        nameSuffix = mimeType.substring(mimeType.lastIndexOf("/") + 1)
                    }
                }
                if (!nameSuffix.isNullOrBlank()) {
                    fileName = "$fileName.$nameSuffix"
                }
                val filePath = FileUtils2.copyToDir(
                    fileInputResult?.source,
                    tempDirProvider.getDirForWrite().absolutePath,
                    fileName,
                    mimeType
                )
                val file = File(filePath)
                val exists = file.exists()
                FLog.e(TAG, "handleChooseFileResult savedFile exists : $exists")
                if (exists) {
                    val tempFile = JSONObject()
                    tempFile.put("path", "finfile://".plus(fileName))
                    tempFile.put("size", FileUtils2.getFileSize(filePath))
                    tempFile.put("name", mediaFile.getName(context))
                    tempFile.put("type", type)
                    // time is lastModified in milliseconds, unlike the createTime in seconds
                    // reported by the saved-file calls.
                    tempFile.put("time", file.lastModified())
                    tempFiles.put(tempFile)
                } else {
                    // Every callback from this method is posted to the UI thread, because the
                    // method runs on the executor.
                    context.runOnUiThread {
                        callback.onFail()
                    }
                    // forEach is inline, so this return leaves sendChosenFiles itself and the
                    // remaining items are not processed.
                    return
                }
            }

            result.put("tempFiles", tempFiles)
            FLog.d(TAG, "handleMessageFileResult : ${tempFiles}")
            context.runOnUiThread {
                callback.onSuccess(result)
            }
        } catch (e: Exception) {
            FLog.e(TAG, "handleChooseFileResult : ${e.localizedMessage}")
            context.runOnUiThread {
                callback.onFail()
            }
        }
    }

    /**
     * Returns Triple(success, text or error message, temporary URL). Text reads put the decoded
     * result in second. originalEncoding binary puts only a URL in third, so the bytes are fetched
     * later rather than decoded here.
     */
    private fun readFile(event: String, param: JSONObject): Triple<Boolean, String?, String?> {
        val filePath = param.getString("filePath")
        FLog.d(TAG, "doReadFile filePath=$filePath")

        // Remote URLs are refused; only local virtual or package paths are read.
        if (isValidUrl(filePath)) {
            return Triple(
                false,
                "permission denied, open $filePath",
                null
            )
        }
        val guessLocalFile = if (filePath.startsWith("finfile://")) {
            appConfig.getLocalFile(
                context,
                filePath
            )
        } else {
            if (AppletCache.isUnpacked(host.appId)) {
                appConfig.getLocalFile(
                    context,
                    filePath
                )
            } else {
                appConfig.getMiniAppSourcePendingFile(
                    context,
                    filePath
                )
            }
        }
        FLog.d(TAG, "doReadFile guessLocalFile=${guessLocalFile?.absolutePath}")

        if (guessLocalFile == null || !guessLocalFile.exists()) {
            return Triple(
                false,
                "no such file or directory, open $filePath",
                null
            )
        }
        // The size is handled as an Int from here on, and the range checks below compare against
        // it.
        val fileSize = guessLocalFile.length().toInt()

        FLog.d(TAG, "doReadFile fileSize=$fileSize")
        // position and length arrive as doubles from JSON. Each must be a whole number, with
        // position in [0, fileSize), length positive and position+length no more than fileSize.
        // With size 10 and position 4, a length of 6 passes and 7 fails.
        val position = param.optDouble("position", 0.0)
        if (position < 0) {
            return Triple(false, "the value of \"position\" is out of range", null)
        } else if (position >= fileSize) {
            return Triple(false, "the value of \"position\" is out of range", null)
        } else if (position % 1 != 0.0) {
            return Triple(false, "the value of \"position\" is out of range", null)
        }
        val length = param.optDouble("length", fileSize.toDouble())
        if (length <= 0) {
            return Triple(false, "the value of \"length\" is out of range", null)
        } else if (position + length > fileSize) {
            return Triple(false, "the value of \"length\" is out of range", null)
        } else if (length % 1 != 0.0) {
            return Triple(false, "the value of \"length\" is out of range", null)
        }
        // The cap depends on the event name: 100 MiB for readFile and 30 MiB otherwise, so a 40
        // MiB length passes only for readFile.
        if (length.toInt() > (if (event == "readFile") MAX_NATIVE_BUFFER_SIZE else MAX_DATA_READ_LIMIT)) {
            return Triple(
                false,
                "convert native buffer parameter fail. native buffer exceed size limit",
                null
            )
        }

        val originalEncoding = param.optString("originalEncoding")
        val encoding = param.optString("encoding").orDefaultFrom { "utf8" }
        // Binary reads skip the file I/O here: path, position, length and event are packed into a
        // temporary URL from FinFileResourceUtil and returned in the third slot.
        if (originalEncoding == "binary") {
            val urlParams = arrayOf(
                Pair("path", guessLocalFile.absolutePath),
                Pair("position", position.toInt().toString()),
                Pair("length", length.toInt().toString()),
                Pair("event", event)
            )

            val url = FinFileResourceUtil.createTempUrl(
                guessLocalFile,
                urlParams
            )
            return Triple(true, null, url)
        } else {
            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(guessLocalFile)
                // The buffer is sized to the requested length, which the checks above keep under
                // the event's cap. skip moves the stream to position before the read.
                val buffer = ByteArray(length.toInt())
                if (position > 0) {
                    inputStream.skip(position.toLong())
                }
                inputStream.read(buffer)

                // encoding binary decodes the bytes as UTF-8 text, while base64 and hex return
                // string forms of the raw bytes. Any other name must be known to resolveCharset,
                // otherwise IllegalCharsetNameException is thrown and caught below.
                val resultStr =
                    when (encoding) {
                        "binary" -> String(buffer, Charsets.UTF_8)
                        "base64" -> Base64.encodeToString(buffer, Base64.NO_WRAP)
                        "hex" -> FinSSLSocketUtil.bytesToHex(buffer)
                        else -> {
                            val charset = resolveCharset(encoding)
                                ?: throw IllegalCharsetNameException("Unknown charset for encoding($encoding)")
                            String(buffer, charset)
                        }
                    }

                return Triple(true, resultStr, null)
            } catch (t: Throwable) {
                t.printStackTrace()
                // Any failure becomes the exception's class name with its message, e.g.
                // java.nio.charset.IllegalCharsetNameException(Unknown charset for encoding(gbk)).
                return Triple(false, "${t.javaClass.name}(${t.localizedMessage})", null)
            } finally {
                // The stream is closed on every path, including the returns inside try.
                inputStream?.close()
            }
        }
    }

    /**
     * 读取zip文件
     * @param event
     * @param param
     */
    private fun readZipEntries(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // Readable sources are usr, temp and store paths. The zip is opened once, and the finally
        // below closes it even on early returns from inside the loop.
        val filePath = param.optString("filePath")
        if (!filePath.isUsrPath && !filePath.isTempPath && !filePath.isValidFlag) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val realFilePath = resolveLocalPath(filePath)
        // An empty resolved path is reported as a missing file.
        if (realFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        var zipFile: ZipFile
        try {
            zipFile = ZipFile(File(realFilePath))
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event, "Invalid or unsupported zip format"))
        }

        try {
        val result = JSONObject()
        // With an entries array, only the listed paths are described, each with its own encoding,
        // position and length. Without one, every entry in the archive is described using the
        // top-level encoding.
        val entries = param.opt("entries")
        if (entries is JSONArray) {
            val count = entries.length()
            for (i in 0 until count) {
                val entryObject = apiOk(event)
                val jsonObject = entries.getJSONObject(i)
                val path = jsonObject.optString("path")
                val encoding = jsonObject.optString("encoding", "binary")
                val position = jsonObject.optInt("position", 0) //获取指定位置字节开始读取
                val length = jsonObject.optInt("length", -1)
                // A lookup that throws skips the entry completely, so it is absent from the result
                // rather than marked failed.
                val zf: ZipEntry? = try {
                    zipFile.getEntry(path)
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }
                if (zf != null) {
                    if (zf.name != null) {
                        // Names containing ../ and directory entries get no result key at all.
                        if (!zf.name.contains("../") && !zf.isDirectory) {
                            // A requested length larger than the entry's size aborts the whole
                            // call, not just this entry.
                            if (length > zf.size.toInt()) {
                                return Pair(
                                    false,
                                    apiFail(
                                        event,
                                        "readZipEntry:fail the value of \"length\" is out of range"
                                    )
                                )
                            }

                            if (checkZipEntry(event, entryObject, zf, path, position, length)) {
                                entryObject.put("encoding", encoding)
                                entryObject.put(
                                    "url",
                                    StringBuilder()
                                        .append(filePath.replace("finfile://", "https://"))
                                        .append("?_type=finfile")
                                        .append("&event=$event")
                                        .append("&path=$path")
                                        .append("&encoding=$encoding")
                                        .append("&position=$position")
                                        .append("&length=$length")
                                )
                                result.put(path, entryObject)
                            } else {
                                result.put(path, entryObject)
                            }
                        }
                    }
                } else {
                    // A path not found in the archive is reported for that entry alone; the call
                    // as a whole still succeeds.
                    result.put(path, apiFail(event, "fail no such file"))
                }
            }
        } else {
            val encoding = param.optString("encoding", "binary")
            // Full listing: every file entry is described with position 0 and length -1, meaning
            // the whole entry.
            val entryEnumeration = zipFile.entries()
            while (entryEnumeration.hasMoreElements()) {
                val zipEntry = entryEnumeration.nextElement()
                if (zipEntry.name != null) {
                    if (!zipEntry.name.contains("../")) {

                        val entryObject = apiOk(event)

                        if (!zipEntry.isDirectory) {
                            if (checkZipEntry(event, entryObject, zipEntry, zipEntry.name, 0, -1)) {
                                entryObject.put("encoding", encoding)
                                entryObject.put(
                                    "url",
                                    StringBuilder()
                                        .append(filePath.replace("finfile://", "https://"))
                                        .append("?_type=finfile")
                                        .append("&event=$event")
                                        .append("&path=${zipEntry.name}")
                                        .append("&encoding=$encoding")
                                        .append("&position=0")
                                        .append("&length=-1")
                                )
                                result.put(zipEntry.name, entryObject)
                            } else {
                                result.put(zipEntry.name, entryObject)
                            }
                        }
                    }
                }
            }
        }
        // The per-entry results, keyed by entry path, go under entries in one success object.
        val entryObject = apiOk(event)
        entryObject.put("entries", result)
        return Pair(true, entryObject)
        } finally {
            zipFile.close()
        }
    }

    /**
     * 读取zip文件，该方法仅用于在V8中使用^_^
     * @param event
     * @param param
     */
    private fun readZipEntriesJs(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // Same permission and open steps as readZipEntries, but the entry bytes are read here.
        // They are handed to the J2V8 engine together with the callback id from the param's id
        // key, and the returned JSON only carries encoding or errMsg for each entry.
        val filePath = param.optString("filePath")
        if (!filePath.isUsrPath && !filePath.isTempPath && !filePath.isValidFlag) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val realFilePath = resolveLocalPath(filePath)
        if (realFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        var zipFile: ZipFile
        try {
            zipFile = ZipFile(File(realFilePath))
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event, "Invalid or unsupported zip format"))
        }

        try {
        val result = JSONObject()
        val entries = param.opt("entries")
        val callbackId = param.optString("id")
        // The as cast throws ClassCastException if the host's engine is not a J2V8Engine.
        val engine = host.jsEngine as J2V8Engine
        if (entries is JSONArray) {
            val parameters = mutableListOf<Triple<String, Any, String>>()
            // readZipEntriesToList returns an empty string on success. When a requested length
            // exceeds an entry's size it returns the message instead, and nothing is dispatched.
            val message = readZipEntriesToList(result, event, parameters, zipFile, entries)
            if (!TextUtils.isEmpty(message)) {
                return Pair(false, apiFail(event, message))
            }
            engine.dispatchEntryList("readZipEntry", parameters, callbackId)
        } else {
            val parameters = mutableMapOf<String, Any>()
            val encoding = param.optString("encoding", "binary")
            readZipEntriesToMap(result, event, parameters, zipFile, encoding)
            // The map variant uses one encoding for all entries, so the encoding is sent next to
            // the map rather than per entry.
            engine.dispatchEntryMap("readZipEntry", parameters, encoding, callbackId)
        }
        val entryObject = apiOk(event)
        entryObject.put("entries", result)
        return Pair(true, entryObject)
        } finally {
            zipFile.close()
        }
    }

    /**
     * Reads each requested entry, decodes it and appends (path, data, encoding) to parameters in
     * request order, while result collects each entry's status. Missing entries get a fail object,
     * and entries whose lookup throws are skipped.
     */
    @Throws(IOException::class, JSONException::class)
    private fun readZipEntriesToList(
        result: JSONObject,
        event: String,
        parameters: MutableList<Triple<String, Any, String>>,
        zipFile: ZipFile,
        entries: JSONArray
    ): String {
        val count = entries.length()
        for (i in 0 until count) {
            val entryObject = JSONObject()
            val jsonObject = entries.getJSONObject(i)
            val path = jsonObject.optString("path")
            val encoding = jsonObject.optString("encoding", "binary")
            val position = jsonObject.optInt("position", 0)
            val zf = try {
                zipFile.getEntry(path)
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }
            if (zf == null) {
                result.put(path, apiFail(event, "fail no such file"))
                continue
            }
            if (!zf.isDirectory) {
                var length = jsonObject.optInt("length", -1)
                // As in readZipEntries, an oversized length fails the whole request through the
                // returned message.
                if (length > zf.size.toInt()) {
                    return "readZipEntry:fail the value of \"length\" is out of range"
                }

                if (checkZipEntry(event, entryObject, zf, path, position, length)) {
                    // length -1 means reading from position to the end. With size 100 and position
                    // 20, readSize is 100 and readLength 120, so length becomes 100-(120-100)=80.
                    // For an explicit length, checkZipEntry already guaranteed position+length <=
                    // size, so readSize stays.
                    val size = zf.size.toInt()
                    val readSize = if (length == -1) size else length
                    val readLength = position + readSize
                    length = if (readLength > size) {
                        size - (readLength - size)
                    } else {
                        readSize
                    }
                    val inputStream = zipFile.getInputStream(zf)
                    val byteArray = ByteArray(length)
                    val buffer = ByteArray(1024)
                    var len = 0
                    var index = 0
                    inputStream.skip(position.toLong())
                    // Copies in chunks of at most 1 KiB, never asking for more than the bytes
                    // still missing, until length bytes are in or the stream ends.
                    while (len != -1 && index < length) {
                        len = if (length - index > buffer.size) {
                            inputStream.read(buffer, 0, buffer.size)
                        } else {
                            inputStream.read(buffer, 0, length - index)
                        }
                        if (len != -1) {
                            System.arraycopy(buffer, 0, byteArray, index, len)
                            index += len
                        }
                    }
                    inputStream.close()
                    // decodeBytes gives a ByteArray for binary and a String otherwise, which is
                    // why parameters holds Any.
                    val decodeData = decodeBytes(byteArray, encoding)
                    entryObject.put("encoding", encoding)
                    result.put(path, entryObject)
                    parameters.add(Triple(path, decodeData, encoding))
                } else {
                    result.put(path, entryObject)
                }
            }
        }
        return ""
    }

    /**
     * Reads every file entry in full into parameters, keyed by entry name and decoded with the
     * single encoding. Entries that fail checkZipEntry, such as ones over 50 MiB, get only an
     * errMsg in result and no data.
     */
    @Throws(IOException::class, JSONException::class)
    private fun readZipEntriesToMap(
        result: JSONObject,
        event: String,
        parameters: MutableMap<String, Any>,
        zipFile: ZipFile,
        encoding: String
    ) {
        val entryEnumeration = zipFile.entries()
        while (entryEnumeration.hasMoreElements()) {
            val zipEntry = entryEnumeration.nextElement()
            val entryObject = JSONObject()
            if (zipEntry.name != null) {
                if (!zipEntry.name.contains("../") && !zipEntry.isDirectory) {
                    if (checkZipEntry(event, entryObject, zipEntry, zipEntry.name, 0, -1)) {
                        val inputStream = zipFile.getInputStream(zipEntry)
                        // The array is sized from the entry's declared size. Each chunk is copied
                        // in at the running index until read returns -1.
                        val byteArray = ByteArray(zipEntry.size.toInt())
                        val buffer = ByteArray(1024)
                        var len = 0
                        var index = 0
                        while (len != -1) {
                            len = inputStream.read(buffer)
                            if (len != -1) {
                                System.arraycopy(buffer, 0, byteArray, index, len)
                                index += len
                            }
                        }
                        inputStream.close()
                        entryObject.put("encoding", encoding)
                        val decodeData = decodeBytes(byteArray, encoding)
                        parameters[zipEntry.name] = decodeData
                        result.put(zipEntry.name, entryObject)
                    } else {
                        result.put(zipEntry.name, entryObject)
                    }
                }
            }
        }
    }

    /**
     * 根据编码方式返回不同类型的数据
     */
    private fun decodeBytes(byteArray: ByteArray, encoding: String): Any {
        // Charset names are looked up through FinFileResourceUtil.getCharset, not resolveCharset,
        // so the accepted names may differ from readFile and writeFile. An unknown name produces
        // an empty string rather than an error.
        return if (encoding == "binary") {
            byteArray
        } else {
            when (encoding) {
                "base64" -> {
                    Base64.encodeToString(byteArray, Base64.NO_WRAP)
                }
                "hex" -> {
                    FinSSLSocketUtil.bytesToHex(byteArray)
                }
                else -> {
                    val charset = FinFileResourceUtil.getCharset(encoding)
                    if (charset != null) {
                        String(byteArray, charset)
                    } else {
                        ""
                    }
                }
            }
        }

    }

    /**
     * Checks one entry read and, when it returns false, writes the reason into entryObject's
     * errMsg; callers then store that object as it is. The checks run in order: missing entry, the
     * 50 MiB cap, then the range.
     */
    @Throws(JSONException::class)
    private fun checkZipEntry(
        event: String,
        entryObject: JSONObject,
        zipEntry: ZipEntry?,
        path: String,
        position: Int,
        length: Int
    ): Boolean {
        if (zipEntry == null) {
            entryObject.put(
                "errMsg",
                "$event:fail no such file or directory, open $path"
            )
            return false
        }
        // length -1 means the whole entry, so the cap is applied to the entry's declared size
        // instead; a 60 MiB entry requested with length -1 is refused.
        if (length > MAX_ZIP_ENTRY_READ_SIZE || (length == -1 && zipEntry.size > MAX_ZIP_ENTRY_READ_SIZE)) {
            entryObject.put(
                "errMsg",
                "$event:fail the data read is greater than 50M, open $path"
            )
            return false
        }
        // Range check: position 90 with length 20 on a 100-byte entry gives 110 > 100 and fails.
        return if (length + position > zipEntry.size) {
            entryObject.put(
                "errMsg",
                "$event:fail the value of \"length\" is out of range, open $path"
            )
            false
        } else {
            true
        }
    }

    /**
     * Deletes a file, or a directory after its children, depth first. Each child is removed by
     * calling this method again on its absolute path. The children's results are ignored, so a
     * child that stays behind shows up only as a failed delete of the directory.
     */
    private fun removePath(event: String, path: String, recursive: Boolean): Pair<Boolean, JSONObject> {
        val targetPath = resolveLocalPath(path)
        if (targetPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        val target = File(targetPath)

        if(!target.exists()){
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }

        if (target.isFile) {
            val deleteResult = try {
                target.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            return if (deleteResult) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        } else if (target.isDirectory) {
            val files = target.listFiles()

            // Without recursive, only an empty directory may be deleted; a null listing counts as
            // empty.
            if (!recursive && files != null && files.isNotEmpty()) {
                return Pair(false, apiFail(event, "directory not empty"))
            }

            files?.forEach {
                removePath(event, it.absolutePath, recursive)
            }

            val deleteResult = try {
                target.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            return if (deleteResult) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        }

        // Reached for paths that exist but are neither a regular file nor a directory.
        return Pair(false, apiFail(event))
    }

    /**
     * Accepts usr and store paths but not temp ones, and refuses directories with an unlink-style
     * error. The boolean from File.delete decides the result.
     */
    private fun removeFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        if (!filePath.isUsrPath && !filePath.isValidFlag) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val realFilePath = resolveLocalPath(filePath)
        if (realFilePath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file = File(realFilePath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $filePath"))
        } else if (file.isDirectory) {
            return Pair(false, apiFail(event, "operation not permitted, unlink $filePath"))
        }
        return if (file.delete()) {
            Pair(true, apiOk(event))
        } else {
            Pair(false, apiFail(event))
        }
    }

    /**
     * Both ends must be usr paths. The destination's parent must already exist; it is not created.
     */
    private fun renameFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val oldPath = param.optString("oldPath")
        val newPath = param.optString("newPath")
        if (!oldPath.isUsrPath) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        if (!newPath.isUsrPath) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }

        val oldFilePath = resolveLocalPath(oldPath)
        if (oldFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        val oldFile = File(oldFilePath)

        val newFilePath = resolveLocalPath(newPath)
        if (newFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        val newFile = File(newFilePath)

        if (!oldFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, rename $oldPath -> $newPath"))
        }

        if (newFile.parentFile == null || !newFile.parentFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, rename $oldPath -> $newPath"))
        }

        // An existing destination is deleted first, so the rename overwrites it.
        if (newFile.exists()) {
            FileUtils2.deleteFile(newFile.absolutePath)
        }

        return try {
            if (oldFile.renameTo(newFile)) {
                Pair(true, apiOk(event))
            } else {
                Pair(false, apiFail(event))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    private fun saveTempFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val tempFilePath = param.optString("tempFilePath")
        if (tempFilePath.isBlank()) {
            return Pair(false, apiFail(event, "tempFilePath is empty"))
        }
        if (!tempFilePath.isTempPath) {
            return Pair(false, apiFail(event, "it is not a tempFilePath"))
        }

        var filePath = param.optString("filePath")

        val srcFilePath = if (tempFilePath.startsWith("finfile://")) {
            File(AbsAppletDirProvider.convertFinFilePath(context, appConfig, tempFilePath)).absolutePath
        } else if (tempFilePath.startsWith("file:")) {
            tempFilePath.substring(5)
        } else {
            tempFilePath
        }

        val tempFile = File(srcFilePath)
        if (TextUtils.isEmpty(srcFilePath) || !tempFile.exists() || !tempFile.isFile) {
            return Pair(false, apiFail(event, "tempFilePath file not exist"))
        }


        val (privateFilePath, shortFily) = if (filePath.isEmpty()) {
            val storePath = getStoreDirPath()
            val shortFily = "store_${FileUtils2.getNameWithoutExtension(tempFile)}${System.currentTimeMillis()}${FileUtils2.getExtension(srcFilePath)}"
            val fileFilePath = "$storePath${File.separator}$shortFily"
            Pair(fileFilePath, shortFily)
        } else {
            if (filePath.startsWith("finfile://usr/")) {
                // The resolver hands a path that climbs above usr/ back unchanged.
                if (resolveLocalPath(filePath) == filePath) {
                    return Pair(false, apiFail(event, "permission denied, open $filePath"))
                }
                if (filePath.endsWith("/") && filePath.length > "finfile://usr/".length) {
                    filePath = filePath.removeSuffix("/")
                }
                val nextIndex = filePath.lastIndexOf("/")
                val startIndexNext = if (nextIndex > "finfile://usr/".length) nextIndex else null
                val freePath = filePath.substring(14, startIndexNext ?: "finfile://usr/".length)
                val targetPath = "${getUsrDirPath()}/$freePath"
                val targetLength = File(targetPath)
                if (!targetLength.exists()) {
                    targetLength.mkdirs()
                }

                val shortFily = filePath.substring(filePath.lastIndexOf("/"))
                val fileFilePath = "$targetPath${File.separator}$shortFily"
                Pair(fileFilePath, shortFily)
            } else {
                return Pair(false, apiFail(event, "permission denied, open $filePath"))
            }
        }


        // The source is deleted only after the copy is confirmed on disk, so a failed copy leaves
        // the temp file in place.
        val saveResult = FileUtils2.copyFile(srcFilePath, privateFilePath)
        if (!saveResult || !File(privateFilePath).exists()) {
            return Pair(false, apiFail(event))
        }

        tempFile.delete()

        try {
            val resultObj = apiOk(event)
            val savedFilePath = if (filePath.isEmpty())
                "finfile://$shortFily"
            else
                filePath
            resultObj.put("savedFilePath", savedFilePath)
            return Pair(true, resultObj)
        } catch (e: Exception) {
            FLog.e(TAG, "saveFile assemble result exception!")
        }
        return Pair(false, apiFail(event))
    }

    /**
     * Extracts every entry of a usr, temp or store zip into a usr directory, which may also be the
     * usr root with or without a trailing slash. The target directory is created, but its parent
     * must already exist. Entries whose names contain ../, or that ZipUtils.getEntryFile rejects,
     * are skipped silently, and files written before a failure stay on disk.
     */
    private fun unzipFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val zipFilePath = param.optString("zipFilePath")
        val targetPath = param.optString("targetPath")

        if (!zipFilePath.isUsrPath && !zipFilePath.isTempPath && !zipFilePath.isValidFlag) {
            return Pair(false, apiFail(event, "permission denied, unzip $zipFilePath -> $targetPath"))
        }

        if (!targetPath.isUsrPath && targetPath != "finfile://usr/" && targetPath != "finfile://usr") {
            return Pair(false, apiFail(event, "permission denied, unzip $zipFilePath -> $targetPath"))
        }

        val localZipPath = resolveLocalPath(zipFilePath)
        val localTargetPath = resolveLocalPath(targetPath)

        if (localZipPath.isEmpty() || localTargetPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val localZipFile = File(localZipPath)
        val localTargetFile = File(localTargetPath)

        if (!localZipFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, unzip $zipFilePath -> $targetPath"))
        }

        if (localTargetFile.parentFile == null ||
            !localTargetFile.parentFile.exists() ||
            !localTargetFile.parentFile.isDirectory
        ) {
            return Pair(false, apiFail(event, "no such file or directory, unzip $zipFilePath -> $targetPath"))
        }

        return try {
            localTargetFile.mkdirs()

            val zipFile = ZipFile(localZipFile)
            try {
            val entryEnumeration = zipFile.entries()
            while (entryEnumeration.hasMoreElements()) {
                val zipEntry = entryEnumeration.nextElement()
                if (zipEntry.name != null) {
                    if (!zipEntry.name.contains("../")) {
                        val zipEntryFile = try {
                            ZipUtils.getEntryFile(localTargetFile, zipEntry)
                        } catch (e: Throwable) {
                            e.printStackTrace()

                            continue
                        }
                        if (zipEntry.isDirectory) {
                            zipEntryFile.mkdirs()
                        } else {
                            // Each file entry is read fully into memory and written through
                            // createNewFile and FileOutputStream, replacing any existing content.
                            // Both streams are closed even if the write fails.
                            val inputStream = zipFile.getInputStream(zipEntry)
                            zipEntryFile.parentFile?.let { parentFile ->
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs()
                                }
                            }
                            zipEntryFile.createNewFile()
                            val outputStream =
                                FileOutputStream(zipEntryFile)
                            try {
                                val bytes = inputStream.readBytes()
                                outputStream.write(bytes)
                                outputStream.flush()
                            } finally {
                                inputStream.close()
                                outputStream.close()
                            }
                        }
                    }
                }
            }
            } finally {
                zipFile.close()
            }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // A ZipException, raised for a malformed archive, gets the format message; any other
            // error gives a bare failure.
            if (e is ZipException) {
                Pair(false, apiFail(event, "Invalid or unsupported zip format"))
            } else {
                Pair(false, apiFail(event))
            }
        }
    }

    /**
     * Creates or truncates a usr file and writes data in the given encoding, creating missing
     * parent directories. Because let is inline, the returns inside it leave writeFile itself. The
     * elvis fires only when parentFile is null, since an if without else evaluates to Unit.
     */
    private fun writeFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        val encoding = param.optString("encoding", "utf8")

        if (!filePath.isUsrPath) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val realFilePath = resolveLocalPath(filePath)
        if (realFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        return try {
            val file = File(realFilePath)
            file.parentFile?.let { parentFile ->
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }

                if (!parentFile.isDirectory) {
                    return Pair(
                        false,
                        apiFail(event, "no such file or directory, open $filePath")
                    )
                }
            } ?: return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            // hex and base64 are decoded to raw bytes, and binary writes the string's UTF-8 bytes.
            // Any other name must be accepted by resolveCharset, e.g. utf16le or latin1.
            when (encoding) {
                "hex" -> {
                    file.writeBytes(FinSSLSocketUtil.hexToBytes(data))
                }
                "binary" -> {
                    file.writeBytes(data.toByteArray(Charsets.UTF_8))
                }
                "base64" -> {
                    file.writeBytes(Base64.decode(data, Base64.NO_WRAP))
                }
                else -> {
                    val charset = resolveCharset(encoding)
                        ?: return Pair(false, apiFail(event, "invalid coding $encoding"))
                    file.writeText(data, charset)
                }
            }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // A full disk is recognised from the IOException message text and mapped to the
            // storage-limit error. Other exceptions pass their own message through.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
            }
            Pair(false, apiFail(event, e.message ?: "Unknown error"))
        }
    }

    /**
     * Copies one regular file from a usr, temp or store path to a usr path. A source string
     * identical to the destination returns success without touching the disk.
     */
    private fun copyFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val srcPath = param.optString("srcPath")
        val destPath = param.optString("destPath")

        if (!srcPath.isUsrPath && !srcPath.isTempPath && !srcPath.isValidFlag) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        if (!destPath.isUsrPath) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }

        if (srcPath == destPath) {
            return Pair(true, apiOk(event))
        }

        val srcFilePath = resolveLocalPath(srcPath)
        if (srcFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        val srcFile = File(srcFilePath)

        val destFilePath = resolveLocalPath(destPath)
        if (destFilePath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        val destFile = File(destFilePath)

        if (!srcFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, copyFile $srcPath -> $destPath"))
        }

        if (srcFile.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open $srcPath"))
        }

        if (destFile.parentFile == null ||
            !destFile.parentFile.exists() ||
            !destFile.parentFile.isDirectory
        ) {
            return Pair(false, apiFail(event, "no such file or directory, copyFile $srcPath -> $destPath"))
        }

        // Kotlin's copyTo throws when the target exists and overwrite is false, so the destination
        // is deleted first.
        if (destFile.exists()) {
            FileUtils2.deleteFile(destFile.absolutePath)
        }

        return try {
            srcFile.copyTo(destFile)
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
            }
            Pair(false, apiFail(event))
        }
    }

    /**
     * Creates a usr directory. An existing path, file or directory, fails with file already
     * exists. recursive uses mkdirs; otherwise the parent must exist and mkdir makes a single
     * level.
     */
    private fun makeDirectory(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val dirPath = param.optString("dirPath")
        val recursive = param.optString("recursive", "").let {
            it != "false" && it != "null" && it.isNotEmpty()
        }

        if (!dirPath.isUsrPath) {
            return Pair(false, apiFail(event, "permission denied, open $dirPath"))
        }

        //不允许覆盖直接进行判断
        val dirFilePath = resolveLocalPath(dirPath)
        if (dirFilePath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val dirFile = File(dirFilePath)
        if (dirFile.exists()) {
            return Pair(false, apiFail(event, "file already exists $dirPath"))
        }

        return try {
            if (recursive) {
                if (dirFile.mkdirs()) {
                    Pair(true, apiOk(event))
                } else {
                    Pair(false, apiFail(event))
                }
            } else {
                if (dirFile.parentFile != null && dirFile.parentFile.exists()) {
                    if (dirFile.mkdir()) {
                        Pair(true, apiOk(event))
                    } else {
                        Pair(false, apiFail(event))
                    }
                } else {
                    Pair(false, apiFail(event, "no such file or directory $dirPath"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    /**
     * Checks existence only. Virtual paths, including the bare usr, temp and store roots, go
     * through appConfig.getLocalFile. Anything else is treated as a package source file, looked up
     * according to whether the applet cache is unpacked.
     */
    private fun accessFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val localFile = if (
            path.isUsrPath ||
            path.isTempPath ||
            path.isValidFlag ||
            path == "finfile://usr" ||
            path == "finfile://temp" ||
            path == "finfile://store"
        ) {
            appConfig.getLocalFile(context, path)
        } else {
            if (AppletCache.isUnpacked(host.appId)) {
                PackageFiles.getSourceFile(host, path)
            } else {
                appConfig.getMiniAppSourcePendingFile(context, path)
            }
        }
        if (!localFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        return if (localFile.exists()) {
            Pair(true, apiOk(event))
        } else {
            Pair(false, apiFail(event, "no such file or directory $path"))
        }
    }

    /**
     * Lists the names of the direct children (not full paths, not recursive) of a usr, temp or
     * store directory or of one of the three bare roots. A null listFiles yields an empty array.
     */
    private fun readDirectory(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val dirPath = param.optString("dirPath")
        if (!dirPath.isUsrPath && !dirPath.isTempPath && !dirPath.isValidFlag &&
            dirPath != "finfile://usr" && dirPath != "finfile://temp" && dirPath != "finfile://store"
        ) {
            return Pair(false, apiFail(event, "permission denied, open $dirPath"))
        }

        val realDirPath = resolveLocalPath(dirPath)
        if (realDirPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val dir = File(realDirPath)
        if (!dir.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $dirPath"))
        }

        if (!dir.isDirectory) {
            return Pair(false, apiFail(event, "not a directory $dirPath"))
        }

        return try {
            val fileList = JSONArray()
            dir.listFiles()?.forEach { fileList.put(it.name) }
            val result = apiOk(event)
            result.put("files", fileList)
            Pair(true, result)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    /**
     * Appends rather than overwrites, using the same encodings as writeFile. Unlike writeFile, the
     * file must already exist and no parent directory is created.
     */
    private fun writeExistingFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        val encoding = param.optString("encoding", "utf8")

        if (!filePath.isUsrPath) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val realFilePath = resolveLocalPath(filePath)
        if (realFilePath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        return try {
            val file = File(realFilePath)
            if (!file.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
            }
            when (encoding) {
                "hex" -> {
                    file.appendBytes(FinSSLSocketUtil.hexToBytes(data))
                }
                "binary" -> {
                    file.appendBytes(data.toByteArray(Charsets.UTF_8))
                }
                "base64" -> {
                    file.appendBytes(Base64.decode(data, Base64.NO_WRAP))
                }
                else -> {
                    val charset = resolveCharset(encoding)
                        ?: return Pair(false, apiFail(event, "invalid coding $encoding"))
                    file.appendText(data, charset)
                }
            }
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
            }
            Pair(false, apiFail(event))
        }
    }

    /**
     * Maps the accepted encoding names to charsets: the UTF-16LE aliases map directly, and latin1,
     * utf8, ascii and utf-8 are aliases that Charset.forName accepts as written. Anything else,
     * e.g. gbk or utf16be, returns null, which callers report as an unsupported encoding.
     */
    private fun resolveCharset(encoding: String): Charset? = when (encoding) {
        "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
        "latin1", "utf8", "ascii", "utf-8" -> Charset.forName(encoding)
        else -> null
    }


    /**
     * Maps a virtual path to an absolute local path through appConfig; callers treat an empty
     * result as a failure.
     */
    private fun resolveLocalPath(flag: String): String =
        appConfig.getLocalFileAbsolutePath(context, flag)

    private fun getUsrDirPath(): String =
        usrDirProvider.getDirForWrite().absolutePath

    private fun getStoreDirPath(): String =
        storeDirProvider.getDirForWrite().absolutePath

    private val String.isUsrPath
        get() = this.startsWith("finfile://usr/")

    private val String.isTempPath
        get() = this.startsWith("finfile://temp/") || this.startsWith("finfile://tmp_")

    private val String.isValidFlag
        get() = this.startsWith("finfile://store/") || this.startsWith("finfile://store_")

    /**
     * The read grant lets the chosen viewer open the URI, and NEW_TASK allows starting the chooser
     * from a context that is not an Activity.
     */
    private fun openFileWithIntent(file: File, mimeType: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = FileUtils2.getUriForFile(context, file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(uri, mimeType)
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.fin_applet_open_file)))
    }

    /**
     * Sends a worker's Pair to the callback: first chooses between onSuccess and onFail, and
     * second is the payload either way.
     */
    private fun handleResult(
        event: String,
        result: Pair<Boolean, JSONObject>,
        callback: ICallback
    ) {
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    private fun buildFinFileUrl(file: File): String {
        return "finfile://".plus(file.name)
    }

    /**
     * Puts readFile's second slot into apiOk as data or, on failure, passes it to apiFail as the
     * message, then returns the JSON as text.
     */
    @Throws(JSONException::class)
    fun readFileSync(event: String, param: JSONObject): String {
        val result = readFile(event, param)
        val data = result.second.orEmpty()

        return if (result.first) {
            apiOk(event).also {
                it.put("data", data)
            }
        } else {
            apiFail(event, data)
        }.toString()
    }

    /**
     * Last count requested by chooseFile, read by onActivityResult to trim the picks; 0 means no
     * trimming.
     */
    private var chooseCount : Int = 0

}
