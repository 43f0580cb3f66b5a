package com.syvonix.lib.applet.api.image

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiModule.ApiCallback2
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.startImageEditeActivityForResult
import com.syvonix.lib.applet.main.startMediaViewerActivity
import com.syvonix.lib.applet.media.camera.capture.CameraLauncher
import com.syvonix.lib.applet.media.camera.capture.result.PhotoResultParser
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.ActivityChecker
import com.syvonix.lib.applet.modules.ext.compressImageToTargetSize
import com.syvonix.lib.applet.modules.ext.encodeFileToBase64
import com.syvonix.lib.applet.modules.ext.fileExtension
import com.syvonix.lib.applet.modules.ext.fixImageOrientation
import com.syvonix.lib.applet.modules.ext.getExifRotation
import com.syvonix.lib.applet.modules.ext.isEmptyOrNull
import com.syvonix.lib.applet.modules.ext.isValidUrl
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.utils.EncodedUrlUtils
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.ImageCompressor
import com.syvonix.lib.applet.utils.MediaChooser
import com.syvonix.lib.applet.utils.MediaSaver
import com.syvonix.lib.applet.sdk.model.FinMediaType
import com.syvonix.lib.applet.utils.StreamLoadUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance keeps the options of the latest chooseImage call in fields, which handleResult
 * reads later when the activity result arrives; a second chooseImage before that result replaces
 * them.
 */
class ImageModuleHandler(private val host: Host) {

    companion object {
        private const val TAG = "ImageModuleHandler"
        /**
         * Request codes for the started activities; handleActivityResult branches on them, so they
         * must stay distinct from each other.
         */
        private const val REQUEST_CODE_CHOOSE_IMAGE = 1017
        private const val REQUEST_CODE_CAMERA = 1018
        private const val REQUEST_CODE_EDIT_IMAGE = 1019
    }

    private val appId = host.appId
    private val activity = host.activity
    /**
     * A single thread, so album and camera results are copied one batch at a time in the order
     * they arrive; after destroy calls shutdown, further execute calls are rejected.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Lazy, so the content resolver is fetched only when handleResult first opens a picked URI.
     */
    private val contentResolverLazy = lazy { activity.contentResolver }
    private val contentResolver by contentResolverLazy

    private val appConfigLazy = lazy { host.appConfig }
    private val appConfig by appConfigLazy

    private val usrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(activity, appConfig)
    }
    /**
     * Temp directory: receives copied picks, decoded encoded URLs, camera output, editor output
     * and compression results.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(activity, appConfig)
    }
    /**
     * Store directory: passed to the media viewer as its download root.
     */
    private val storeDirProvider by lazy {
        AppletStoreDirProvider.createByAppConfig(activity, appConfig)
    }

    /**
     * Set from the camera result just before it is handed to the executor.
     */
    private var photoInfo: FileInfo? = null

    /**
     * Set by chooseImage and read later on the executor thread by handleResult.
     */
    private var compressWhenChoose = false
    /**
     * Maximum number of chosen photos; 0 or less means no limit in handleResult, and more than 1
     * turns on multi-select in openAlbum.
     */
    private var maxCount = 0
    /**
     * Set by destroy; compressImage checks it on the UI thread before calling back.
     */
    private var destroyed = false

    /**
     * A blank path fails without a message, while a missing file fails with an errMsg naming the
     * path.
     */
    fun getLocalImage(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        if (path.isBlank()) {
            callback.onFail()
            return
        }
        val localFile = appConfig.getLocalFile(activity, path)
        if (!localFile.exists()) {
            callback.onFail(JSONObject().put("errMsg", "The picture doesn't exist, path:$path"))
            return
        }
        var extension = path.fileExtension()
        if (extension.isBlank()) extension = "*"
        callback.onSuccess(JSONObject().put("localData", "data:image/$extension;base64,${localFile.encodeFileToBase64()}"))
    }

    /**
     * Maps each entry of urls to a file path by prefix and drops entries whose result is neither a
     * valid URL nor an existing file. Network URLs pass through unchanged. The viewer is started
     * only when at least one entry survives, and otherwise the call fails with apiFail.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {
        val current = param.optString("current", "")
        val array = param.optJSONArray("urls")
        if (array == null || array.length() == 0) {
            FLog.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        val size = array.length()
        var currentIndex = 0
        var paths = ArrayList<String>(size)
        (0 until size).forEach { i ->
            val url = array.optString(i)
            if (TextUtils.isEmpty(url)) {
                return@forEach
            }
            var filePath: String? = url
            when {
                url.startsWith("finfile://usr/") -> filePath = appConfig.getLocalFileAbsolutePath(activity, url)
                url.startsWith("finfile://") -> filePath = AbsAppletDirProvider.convertFinFilePath(activity, appConfig, url)
                EncodedUrlUtils.isEncodedUrl(url) -> {
                    // The file name hashes the URL, so previewing the same encoded URL again
                    // writes to the same temp file rather than adding a new one.
                    val destPath =
                        File(tempDirProvider.getDirForWrite(), "tmp_" + HashUtils.hash("previewImage_" + url)).absolutePath
                    // If saveToFile returns null, filePath becomes null and the entry is skipped
                    // below.
                    filePath = EncodedUrlUtils.saveToFile(EncodedUrlUtils.decode(url), destPath)?.absolutePath
                }
                // Non-network strings are tried as an applet source file, then as a stream-load
                // cache file, then as a plain path. When none exists, filePath stays the raw url,
                // which fails both checks below and is dropped.
                !isValidUrl(url) -> {
                    val miniAppSourcePendingFile = appConfig.getMiniAppSourcePendingFile(activity, url)
                    if (miniAppSourcePendingFile.exists()) {
                        filePath = miniAppSourcePendingFile.absolutePath
                    } else if (AppletCache.isStreamLoad(appId)) {
                        val cacheFile = StreamLoadUtil.getStreamFile(host, url)
                        if (cacheFile.exists()) {
                            filePath = cacheFile.absolutePath
                        } else {
                            val file = File(url)
                            if (file.exists()) {
                                filePath = file.absolutePath
                            }
                        }
                    } else {
                        val file = File(url)
                        if (file.exists()) {
                            filePath = file.absolutePath
                        }
                    }
                }
            }
            if (filePath != null) {
                if (isValidUrl(filePath!!) || File(filePath!!).exists()) {
                    // currentIndex takes paths.size before the add, so it counts only kept
                    // entries. For example, with urls [a, b, c], a missing and current c, the
                    // index is 1. If current matches no kept URL the index stays 0, and with
                    // duplicates of current the last match wins.
                    if (url == current) {
                        currentIndex = paths.size
                    }
                    paths.add(filePath!!)
                }
            }
        }
        if (paths.isEmpty()) {
            callback.onFail(apiFail("previewImage", "No medias, sources may not exist."))
            return
        }
        val data = ArrayList<MediaViewerData>()
        paths.forEach { path ->
            data.add(MediaViewerData(1, path, showMenu))
        }
        val downloadRootPath = storeDirProvider.getDirForWrite().absolutePath
        activity.startMediaViewerActivity(appId, data, currentIndex, downloadRootPath)
        // Success is reported as soon as the viewer activity is started, not when it closes.
        callback.onSuccess(null)
    }

    /**
     * Works like previewImage, but for sources objects with url, type and poster; type "image"
     * maps to viewer type 1 and any other type to 2. current is an index into sources, clamped to
     * 0..size-1 first, so current 7 with 3 sources becomes 2.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val array = param.optJSONArray("sources") ?: kotlin.run {
            callback.onFail()
            return
        }
        val size = array.length()
        if (size < 1) {
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        val current = param.optInt("current")
        val currentIndex = when {
            current < 0 -> 0
            current > size - 1 -> size - 1
            else -> current
        }
        val data = ArrayList<MediaViewerData>()
        var selectedIndex = 0
        (0 until size).forEach { i ->
            val item = array.get(i) as? JSONObject ?: return@forEach
            val url = item.optString("url")
            val type = item.optString("type", "image")
            val poster = item.optString("poster")
            val urlLocalPath = when {
                url.startsWith("finfile://") -> AbsAppletDirProvider.convertFinFilePath(activity, appConfig, url)
                EncodedUrlUtils.isEncodedUrl(url) -> {
                    val destPath =
                        File(tempDirProvider.getDirForWrite(), "tmp_" + HashUtils.hash("previewMedia_" + url)).absolutePath
                    EncodedUrlUtils.saveToFile(EncodedUrlUtils.decode(url), destPath)?.absolutePath.orEmpty()
                }
                url.isEmpty() -> null
                !isValidUrl(url) -> {
                    var file = appConfig.getMiniAppSourcePendingFile(activity, url)
                    if (!file.exists() && AppletCache.isStreamLoad(appId)) {
                        file = StreamLoadUtil.getStreamFile(host, url)
                    }
                    if (file.exists()) {
                        file.absolutePath
                    } else {
                        val file2 = File(url)
                        if (file2.exists()) {
                            file2.absolutePath
                        } else {
                            null
                        }
                    }
                }
                else -> url
            }
            if (urlLocalPath != null) {
                if (isValidUrl(urlLocalPath) || File(urlLocalPath).exists()) {
                    // selectedIndex follows the last kept item at or before currentIndex, so a
                    // dropped current item opens the viewer on the nearest earlier kept one. For
                    // example, with current 2, items 0 and 1 kept and item 2 missing, it ends at
                    // 1. If every item up to current is dropped, it stays 0.
                    if (i <= currentIndex) {
                        selectedIndex = data.size
                    }
                    data.add(
                        MediaViewerData(
                            if (type == "image") 1 else 2,
                            urlLocalPath,
                            poster,
                            showMenu
                        )
                    )
                }
            }
        }
        if (data.isEmpty()) {
            callback.onFail(apiFail("previewMedia", "No medias, sources may not exist."))
            return
        }
        val downloadRootPath = storeDirProvider.getDirForWrite().absolutePath
        activity.startMediaViewerActivity(appId, data, selectedIndex, downloadRootPath)
        callback.onSuccess(null)
    }

    /**
     * Dispatches the results of the activities started by openAlbum, openCamera and editImage. Any
     * non-OK result code is reported through cancelAsFail before the request code is looked at.
     * Album and camera results are copied on the executor, while the editor result is answered
     * directly.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
            return
        }
        when (requestCode) {
            REQUEST_CODE_CHOOSE_IMAGE -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                val photos: List<FileInfo>
                val clipData = data.clipData
                // A single pick arrives in data.data and a multi-select arrives as clipData; each
                // URI is resolved to a path with FileUtils2.getPath, and handleResult later skips
                // blank paths.
                if (clipData == null) {
                    val singleData = data.data
                    val path = FileUtils2.getPath(activity, singleData)
                    photos = listOf(FileInfo(data.data, path))
                } else {
                    val items = ArrayList<FileInfo>(clipData.itemCount)
                    (0 until clipData.itemCount).forEach { i ->
                        val item = clipData.getItemAt(i)
                        val uri = item.uri
                        val path = FileUtils2.getPath(activity, uri)
                        items.add(FileInfo(uri, path))
                    }
                    photos = items
                }
                executor.execute {
                    handleResult(photos, callback)
                }
            }
            REQUEST_CODE_CAMERA -> {
                // The possibly null intent is parsed as is, and a null photo fails the call.
                val photo = PhotoResultParser.parse(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                // On API 24 and up the URI comes from FileUtils2.getUriForFile, below that from
                // Uri.fromFile; in both cases handleResult opens it through the content resolver.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtils2.getUriForFile(activity, file)
                } else {
                    Uri.fromFile(file)
                }
                photoInfo = FileInfo(uri, file.absolutePath)
                executor.execute {
                    handleResult(listOf(photoInfo), callback)
                }
            }
            REQUEST_CODE_EDIT_IMAGE -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                // The editor returns its output path in the tempFilePath extra, and that value is
                // passed back unchanged.
                val filePath = data.getStringExtra("tempFilePath")
                if (filePath.isNullOrBlank()) {
                    callback.onFail()
                } else {
                    callback.onSuccess(
                        JSONObject().put("tempFilePath", filePath)
                    )
                }
            }
            else -> callback.cancelAsFail()
        }
    }

    private fun handleResult(photos: List<FileInfo?>, callback: ICallback) {
        FLog.d(TAG, "handleResult photos: $photos")
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        try {
            photos
                .run {
                    // maxCount is applied before skipping, so skipped entries still use up the
                    // count; for example, maxCount 2 with [null, a, b] yields only a.
                    if (maxCount > 0) take(maxCount) else this
                }
                .forEach { photo ->
                    if (photo == null) {
                        return@forEach
                    }
                    val uri = photo.uri
                    val photoAbsolutePath = photo.path
                    if (uri == null) {
                        return@forEach
                    }
                    if (photoAbsolutePath.isNullOrBlank()) {
                        return@forEach
                    }
                    val result = JSONObject()
                    var ext = FileUtils2.getExtension(photoAbsolutePath)
                    FLog.d(TAG, "handleResult ext: $ext")
                    // When the path has no extension, the MIME type of the URI picks one. These
                    // fallbacks carry a leading dot, and any unlisted type gets .jpg.
                    if (ext.isNullOrBlank()) {
                        val mimeType = FileUtils2.getMimeType(activity, uri)
                        FLog.d(TAG, "handleResult mimeType: $mimeType")
                        ext = when (mimeType) {
                            "image/gif" -> ".gif"
                            "image/png" -> ".png"
                            "image/bmp" -> ".bmp"
                            "image/webp" -> ".webp"
                            "image/tiff" -> ".tif"
                            "image/x-ico" -> ".ico"
                            "image/svg+xml" -> ".svg"
                            else -> ".jpg"
                        }
                    }
                    val tempFile =
                        File(
                            tempDirProvider.getDirForWrite(),
                            "tmp_${HashUtils.hash("chooseImage_$photoAbsolutePath")}$ext"
                        )
                    val copyResult = FileUtils2.copyStreamToFile(
                        contentResolver.openInputStream(uri),
                        tempFile.absolutePath)
                    FLog.d(TAG, "handleResult copy result=$copyResult")
                    if (copyResult) {
                        val size = tempFile.length()
                        var destFile = tempFile
                        FLog.d(TAG, "handleResult compressWhenChooseImage : $compressWhenChoose")
                        if (compressWhenChoose) {
                            //处理拍照的时候图片旋转问题
                            val rotation = tempFile.getExifRotation()
                            destFile = compressByExtension(tempFile)
                            fixImageOrientation(destFile.absolutePath, destFile.absolutePath, rotation)
                        }
                        val dstSize = destFile.length()
                        FLog.d(TAG, "result: file:${tempFile.absolutePath} dstFile:${destFile.absolutePath}")
                        FLog.d(TAG, "result: size:$size dstSize:$dstSize")
                        FLog.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$destFile")
                        tempFilePaths.put("finfile://" + destFile.name)
                        FLog.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                        result.put("path", "finfile://" + destFile.name)
                        // The size is taken from the final file, so it reflects any compression.
                        result.put("size", FileUtils2.getFileSize(destFile.absolutePath))
                    } else {
                        // When the copy fails, the file: prefix points the applet at the original
                        // location instead of a temp name.
                        tempFilePaths.put("file:$photoAbsolutePath")
                        result.put("path", "file:$photoAbsolutePath")
                        result.put("size", FileUtils2.getFileSize(photoAbsolutePath))
                    }
                    tempFiles.put(result)
                }

            val finalResult = JSONObject()
            finalResult.put("tempFilePaths", tempFilePaths)
            finalResult.put("tempFiles", tempFiles)
            activity.runOnUiThread {
                callback.onSuccess(finalResult)
            }
        } catch (e: Exception) {
            FLog.e(TAG, "chooseImage assemble result exception!")
            activity.runOnUiThread {
                callback.onFail()
            }
        }
    }

    /**
     * Compresses PNG and JPG/JPEG files in place toward a 400 KB target (400 * 1024 bytes), using
     * the format that matches the extension and ignoring case. Other extensions such as gif or
     * webp, and names with no extension, are left untouched. The same File is always returned, so
     * callers find the result at the original path.
     */
    private fun compressByExtension(file: File): File {
        val fileName = file.name
        val extension = fileName.fileExtension()

        if (extension.isBlank()) return file

        if (extension.equals("png", ignoreCase = true)) {
            compressImageToTargetSize(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.PNG,
                400 * 1024L
            )
        } else if (extension.equals("jpg", ignoreCase = true) ||
            extension.equals("jpeg", ignoreCase = true)
        ) {
            compressImageToTargetSize(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.JPEG,
                400 * 1024L
            )
        }
        return file
    }

    /**
     * sourceType must be a non-empty array. With one entry, "album" opens the gallery and any
     * other value opens the camera directly; with more entries, a bottom sheet offers the album
     * and camera choices plus a cancel item. count defaults to 9 and camera defaults to "back".
     */
    fun chooseImage(event: String, param: JSONObject, callback: ApiCallback2) {
        val sourceType = param.optJSONArray("sourceType") ?: kotlin.run {
            callback.onFail()
            return
        }
        val sourceLength = sourceType.length()
        if (sourceLength < 1) {
            callback.onFail()
            return
        }
        val sizeType = param.optJSONArray("sizeType")
        // Compression is skipped only when sizeType is exactly ["original"]; a missing sizeType,
        // or ["original", "compressed"], both compress.
        compressWhenChoose = sizeType == null || sizeType.length() != 1 || sizeType[0] != "original"
        maxCount = param.optInt("count", 9)
        val camera = param.optString("camera", "back")
        if (sourceLength == 1) {
            if (sourceType.optString(0) == "album") {
                openAlbum(event, callback)
            } else {
                openCamera(event, camera, callback)
            }
            return
        }

        // Item ids are source indexes, and unknown source values add no item; cancel gets id
        // sourceLength. The listener below tells items apart by title, not by id.
        val menuItems = ArrayList<MenuItem>()
        (0 until sourceLength).forEach { i ->
            when (sourceType.optString(i)) {
                "album" -> menuItems.add(
                    BottomSheetMenuItem(
                        activity,
                        i,
                        activity.getString(R.string.fin_applet_album),
                        null
                    )
                )
                "camera" -> menuItems.add(
                    BottomSheetMenuItem(
                        activity,
                        i,
                        activity.getString(R.string.fin_applet_camera),
                        null
                    )
                )
            }
        }
        menuItems.add(
            BottomSheetMenuItem(
                activity,
                sourceLength,
                activity.getString(R.string.fin_applet_cancel),
                null
            )
        )
        BottomSheet.Builder(
            activity,
            ThemeModeUtil.getBottomSheetStyle(host.finAppConfig.getUiConfig(), activity)
        )
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {
                // Set once a choice is handled, so a second selection is ignored and the dismissal
                // that follows a selection does not also report a cancel.
                private var handled = false
                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {
                }

                override fun onSheetItemSelected(
                    bottomSheet: BottomSheet,
                    menuItem: MenuItem,
                    `object`: Any?
                ) {
                    if (handled) {
                        return
                    }
                    val title = menuItem.title.toString()
                    // Titles are compared with the same string resources used to build the items;
                    // the cancel item falls to the else branch.
                    if (title == activity.getString(R.string.fin_applet_album)) {
                        openAlbum(event, callback)
                    } else if (title == activity.getString(R.string.fin_applet_camera)) {
                        openCamera(event, camera, callback)
                    } else {
                        callback.cancelAsFail()
                    }
                    handled = true
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {
                    if (!handled) {
                        callback.cancelAsFail()
                    }
                }
            })
            .show()
    }

    /**
     * The picked result comes back later through handleActivityResult with
     * REQUEST_CODE_CHOOSE_IMAGE; the lambda answers with apiFail(event) when MediaChooser invokes
     * it.
     */
    private fun openAlbum(event: String, callback: ApiCallback2) {
        MediaChooser.chooseMedia(
            activity,
            maxCount > 1,
            REQUEST_CODE_CHOOSE_IMAGE,
            null
        ) {
            callback.onFail(apiFail(event))
        }
    }

    /**
     * The applet scope scope.camera must be granted first, and then the Android CAMERA permission.
     * Each outcome is reported to the scope manager through authResultCallback. A denied scope
     * answers authDeny, a denied permission answers unauthorized with the denied permissions, and
     * onDisallowByApplet answers disableAuthorized. On grant, CameraLauncher writes into the temp
     * directory and its result arrives as REQUEST_CODE_CAMERA.
     */
    private fun openCamera(event: String, camera: String, callback: ApiCallback2) {
        val scopeManager = AppletScopeManager(activity, appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")
        scopeManager.requestScope(
            host, scopeRequest
        ) { isAllAuthorized ->
            if (isAllAuthorized) {
                askForPermissions(activity, Manifest.permission.CAMERA)
                    .onGranted {
                        scopeManager.authResultCallback("scope.camera", true)

                        val cameraLauncher = CameraLauncher(activity)
                        cameraLauncher.mediaType = "IMAGE"
                        cameraLauncher.frontCamera = camera == "front"
                        cameraLauncher.outputDir = tempDirProvider.getDirForWrite().absolutePath
                        cameraLauncher.start(appId, REQUEST_CODE_CAMERA)
                    }
                    .onDenied { permissions ->
                        scopeManager.authResultCallback("scope.camera", false)
                        callback.unauthorized(event, permissions)
                    }
                    .onDisallowByApplet {
                        scopeManager.authResultCallback("scope.camera", false)
                        callback.disableAuthorized(event)
                    }
                    .go()
            } else {
                scopeManager.authResultCallback("scope.camera", false)
                callback.authDeny(event)
            }
        }
    }

    /**
     * Opens the image editor on a local applet image. src must be non-empty and must not be a
     * network URL. A successful edit returns through handleActivityResult with
     * REQUEST_CODE_EDIT_IMAGE, so nothing is called back here on success.
     */
    fun editImage(editeMode: String, param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        if (src.isEmpty()) {
            callback.onFail(apiFail(callback.event.name, "parameter error: parameter.src should be not empty string"))
            return
        }
        if (isValidUrl(src)) {
            callback.onFail(apiFail(callback.event.name, ":Parse imageUrl fail, maybe imageUrl is illegal?"))
            return
        }
        val imageUrl: String =
            if (src.startsWith("finfile://")) AbsAppletDirProvider.convertFinFilePath(activity, appConfig, src)
            else "${appConfig.getMiniAppSourcePath(activity)}/${src}"

        if (!src.startsWith("finfile://") &&
            !isInsideDir(appConfig.getMiniAppSourcePath(activity), imageUrl)
        ) {
            callback.onFail(apiFail(callback.event.name, ":Parse imageUrl fail, maybe imageUrl is illegal?"))
            return
        }

        var editFile = File(imageUrl)
        // When the resolved file is missing, a stream-loaded applet gets the cached stream file
        // instead.
        if (!editFile.exists() && AppletCache.isStreamLoad(appId)) {
            editFile = StreamLoadUtil.getStreamFile(host, imageUrl)
        }
        if (!editFile.exists()) {
            callback.onFail(apiFail(callback.event.name, ":Parse imageUrl fail, maybe imageUrl is illegal?"))
            return
        }

        if (!FileUtils2.isImage(editFile.absolutePath)) {
            callback.onFail(apiFail(callback.event.name, "image invalid"))
            return
        }

        FLog.d(TAG, "editImage filePath:${editFile.absolutePath}")
        var cropScale: String = ""
        // Only fixedCrop uses cropScale: an empty value becomes 1:1, and the value must appear in
        // ImageEditeActivity.supportFixedSize. Other modes pass an empty string.
        if (editeMode == "fixedCrop") {
            cropScale = param.optString("cropScale")
            if (cropScale.isEmpty()) cropScale = "1:1"
            if (!ImageEditeActivity.supportFixedSize.contains(cropScale)) {
                callback.onFail(apiFail(callback.event.name, "invalid cropScale"))
                return
            }
        }

        // The temp directory is given to the editor as the place it writes its output.
        val downloadPath = tempDirProvider.getDirForWrite().absolutePath
        activity.startImageEditeActivityForResult(
            REQUEST_CODE_EDIT_IMAGE,
            appId,
            editFile.absolutePath,
            downloadPath,
            editeMode,
            cropScale
        )
    }

    /**
     * Resolves src the same way editImage does, reads only the image bounds, works out the target
     * size and compresses into a new temp file on a background task. If a scaled attempt fails, it
     * retries once at the original size. Callbacks run on the UI thread and are dropped after
     * destroy.
     */
    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")

        var imagePath: String = if (src.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(activity, appConfig, src)
        } else {
            "${appConfig.getMiniAppSourcePath(activity)}/${src}"
        }

        if (!src.startsWith("finfile://") &&
            !isInsideDir(appConfig.getMiniAppSourcePath(activity), imagePath)
        ) {
            val jsonObject = JSONObject()
            jsonObject.put("errMsg","compressImage:fail:file doesn't exist")
            callback.onFail(jsonObject)
            return
        }

        var file = File(imagePath)
        if (!file.exists() && AppletCache.isStreamLoad(appId)) {
            file = StreamLoadUtil.getStreamFile(host, imagePath)
            // imagePath is updated so the decode and compress steps below read the cached file.
            imagePath = file.absolutePath
        }

        if (!file.exists()) {
            val jsonObject = JSONObject()
            jsonObject.put("errMsg","compressImage:fail:file doesn't exist")
            callback.onFail(jsonObject)
            return
        }

        val options = BitmapFactory.Options()
        // inJustDecodeBounds fills outWidth, outHeight and outMimeType without decoding pixels; a
        // non-positive size means the file could not be read as an image.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        val imageWidth = options.outWidth
        val imageHeight = options.outHeight
        if (imageWidth <= 0 || imageHeight <= 0) {
            FLog.w(TAG, "compressImage error, image width:$imageWidth height:$imageHeight")
            callback.fail("decode image fail")
            return
        }

        val quality = param.optInt("quality", 80)

        // Negative sizes count as 0. With both at 0 the original size is kept, and with both set
        // they are used as given, ignoring aspect ratio. With only one set, the other is scaled to
        // keep the aspect ratio, rounding up. For example, a 4000x3000 image with compressedWidth
        // 1000 gets height ceil(1000*3000/4000) = 750, and with compressedHeight 1000 it gets
        // width ceil(1000*4000/3000) = 1334.
        var compressedWidth = param.optInt("compressedWidth").coerceAtLeast(0)
        var compressedHeight = param.optInt("compressedHeight").coerceAtLeast(0)
        when {
            compressedWidth == 0 && compressedHeight == 0 -> {
                compressedWidth = imageWidth
                compressedHeight = imageHeight
            }
            compressedWidth > 0 && compressedHeight > 0 -> {
                // do nothing
            }
            compressedWidth > 0 -> {
                compressedHeight =
                    ceil((compressedWidth * imageHeight).toFloat() / imageWidth).toInt()
            }
            else -> {
                compressedWidth =
                    ceil((compressedHeight * imageWidth).toFloat() / imageHeight).toInt()
            }
        }

        val tempPath = File(
            tempDirProvider.getDirForWrite(),
            "tmp_${HashUtils.hash("compressImage_${imagePath}_${System.currentTimeMillis()}")}"
        )
        val compressFormat: Bitmap.CompressFormat
        val mimeType = options.outMimeType?.toLowerCase(Locale.getDefault())
        // Bitmap.CompressFormat has no GIF value, so GIF sources are re-encoded as PNG; the
        // appended extension matches the chosen format.
        val destPath: String = if (mimeType == "image/png" || mimeType == "image/gif") {
            compressFormat = Bitmap.CompressFormat.PNG
            tempPath.absolutePath + ".png"
        } else {
            compressFormat = Bitmap.CompressFormat.JPEG
            tempPath.absolutePath + ".jpg"
        }
        val destUrl = "finfile://" + destPath.substringAfterLast("/")
        var result = false
        // result is written on the background task and read in the UI-thread post that the same
        // task makes afterwards.
        runAsync {
            result = ImageCompressor.compress(
                imagePath,
                destPath,
                compressedWidth,
                compressedHeight,
                compressFormat,
                quality
            )
            activity.runOnUiThread {
                if (destroyed) {
                    return@runOnUiThread
                }
                when {
                    result -> callback.onSuccess(JSONObject().put("tempFilePath", destUrl))
                    // There is no retry when the first attempt already used the original size,
                    // because a second attempt would be identical.
                    compressedWidth == imageWidth && compressedHeight == imageHeight -> {
                        callback.fail("decode image fail")
                    }
                    else -> {
                        FLog.d(
                            TAG,
                            "compressImage error, try original width/height compress again"
                        )
                        // The retry writes to the same destPath, so the same destUrl is reported.
                        runAsync {
                            result = ImageCompressor.compress(
                                imagePath,
                                destPath,
                                imageWidth,
                                imageHeight,
                                compressFormat,
                                quality
                            )
                            activity.runOnUiThread {
                                if (destroyed) {
                                    return@runOnUiThread
                                }
                                if (result) {
                                    callback.onSuccess(JSONObject().put("tempFilePath", destUrl))
                                } else {
                                    callback.fail("decode image fail")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks permissions through ActivityChecker and reports the outcome for the first scope in
     * scopeRequest to the scope manager; scopeRequest must therefore hold at least one scope,
     * since first() throws on an empty list. Only a grant leads to saveToAlbum, while the other
     * two outcomes answer unauthorized or disableAuthorized.
     */
    fun saveImageToAlbum(
        event: String,
        param: JSONObject,
        scopeManager: AppletScopeManager,
        scopeRequest: ScopeRequest,
        callback: ICallback
    ) {

        fun saveToAlbum() {
            if (param.isEmptyOrNull()) {
                callback.onFail()
                return
            }

            val filePath = param.optString("filePath")
            if (filePath.isBlank()) {
                callback.onFail()
                return
            }

            val file = appConfig.getLocalFile(activity, filePath)
            // The file must resolve through getLocalFile and exist, and its MIME type must start
            // with image/; each failed check fails the call without a message.
            if (file == null || !file.exists()) {
                callback.onFail()
                return
            }

            val type = FileUtils2.getMimeType(activity, Uri.fromFile(file))
            if (type.isNullOrBlank() || !type.startsWith("image/")) {
                callback.onFail()
                return
            }

            // DCIM/Camera is created up front when missing; MediaSaver is then given
            // DIRECTORY_DCIM and Camera as the target.
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val dir = File(path, "/Camera")
            if (!dir.exists()) {
                dir.mkdirs()
            }

            // The name is the millisecond clock followed by whatever getExtension returns for
            // filePath.
            val name = System.currentTimeMillis().toString() + FileUtils2.getExtension(filePath)

            val uri = MediaSaver.save(
                file, activity, FinMediaType.IMAGE,
                name, Environment.DIRECTORY_DCIM, "Camera"
            )

            // A null URI from MediaSaver counts as failure.
            if (uri != null) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }

        ActivityChecker.checkPermissions(activity, {
            scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, true)
            saveToAlbum()
        }, {
            scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
            callback.unauthorized(event, it)
        }, {
            scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
            callback.disableAuthorized(event)
        })
    }

    /**
     * Pending compressImage results are ignored from now on. shutdown lets queued copy jobs
     * finish, but later album or camera results cannot be submitted to the executor.
     */
    fun destroy() {
        destroyed = true
        executor.shutdown()
    }

    /**
     * Canonicalizes both paths, which resolves .. and symbolic links, and accepts the base itself
     * or anything below it. The separator is appended before the prefix test so that a sibling
     * such as /src2 is not taken as inside /src. Any exception while canonicalizing counts as
     * outside.
     */
    private fun isInsideDir(baseDir: String, path: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            val target = File(path).canonicalFile
            target.path == base.path || target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

}
