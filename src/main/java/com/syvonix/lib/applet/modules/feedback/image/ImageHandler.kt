/*
 * Lets a mini-program pick images from the device album or from a new camera shot, and returns
 * copies of them from a temp directory. chooseImage reads the request and stores sizeType and
 * count in shared fields. It then opens the album or the camera, either directly or through a
 * bottom sheet. The host must route the picker's result into onActivityResult, which builds
 * FileInfo entries and queues them on a single-thread executor. There, handleResult copies,
 * optionally compresses and re-orients each image, and posts JSON back on the UI thread. Since
 * both fields are read only when the result arrives, chooseImage must run before the matching
 * onActivityResult.
 */
package com.syvonix.lib.applet.modules.feedback.image

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.media.camera.capture.CameraLauncher
import com.syvonix.lib.applet.media.camera.capture.result.PhotoResultParser
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.compressImageToTargetSize
import com.syvonix.lib.applet.modules.ext.fileExtension
import com.syvonix.lib.applet.modules.ext.fixImageOrientation
import com.syvonix.lib.applet.modules.ext.getExifRotation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.MediaChooser
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps per-request state between launching a picker and receiving its result, so each chooseImage
 * call overwrites the settings of the previous one.
 */
class ImageHandler(
    private val mActivity: FragmentActivity,
    private val finContext: FinContext,
    appConfig: AppConfig
) {

    companion object {
        private const val TAG = "ImageHandler"
        /**
         * Request codes let onActivityResult tell album results from camera results; any other
         * code is reported through cancelAsFail.
         */
        private const val CHOOSE_PHOTO_FROM_DEVICE = 1017
        private const val CHOOSE_PHOTO_FROM_CAMERA = 1018
    }

    /**
     * The resolver is fetched only on first use, so building the handler does not touch it.
     */
    private val contentResolverDelegate = lazy {
        mActivity.contentResolver
    }
    private val contentResolver by contentResolverDelegate

    /**
     * Built from the app config on first use; album copies and camera output both go to its
     * getDirForWrite directory.
     */
    private val tempDirProviderDelegate = lazy {
        AppletTempDirProvider.createByAppConfig(mActivity, appConfig)
    }
    private val tempDirProvider by tempDirProviderDelegate

    /**
     * Copying and compressing run off the UI thread, one result batch at a time, in the order they
     * were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Both values stay false and 0 until chooseImage sets them from the request.
     */
    private var compressWhenChooseImage = false
    private var maxCount = 0

    private var lastFileInfo: FileInfo? = null

    /**
     * A non-OK result code fails before the request code is even checked, so a cancelled album or
     * camera launch ends in onFail.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onFail()
            return
        }
        when (requestCode) {
            CHOOSE_PHOTO_FROM_DEVICE -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                // A multi-select pick arrives as clipData, a single pick only as data.data;
                // FileUtils2.getPath may yield a null path, which handleResult later skips.
                val photos = data.clipData?.let {
                    it.itemCount.let { count ->
                        ArrayList<FileInfo>(count).apply {
                            for (i in 0 until count) {
                                val uri = it.getItemAt(i).uri
                                val filePath = FileUtils2.getPath(mActivity, uri)
                                add(FileInfo(uri, filePath))
                            }
                        }
                    }
                } ?: data.data.let { uri ->
                    val filePath = FileUtils2.getPath(mActivity, uri)
                    listOf(FileInfo(data.data, filePath))
                }

                // Only the list is built on this thread; the copy work and the callback happen
                // later, with the callback posted back through runOnUiThread.
                executor.execute {
                    handleResult(photos, callback)
                }
            }
            CHOOSE_PHOTO_FROM_CAMERA -> {
                // A null parse result, for example when no photo data came back, is reported as a
                // failure.
                val photo = PhotoResultParser.parse(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val photoFile = File(photo.path)
                // From Android N a uri from FileUtils2.getUriForFile is used for the camera file;
                // older versions use a plain file uri.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtils2.getUriForFile(mActivity, photoFile)
                } else {
                    Uri.fromFile(photoFile)
                }
                // The absolute path is stored so that handleResult can hash it into a temp name
                // and read its extension.
                lastFileInfo = FileInfo(uri, photoFile.absolutePath)

                executor.execute {
                    handleResult(listOf(lastFileInfo), callback)
                }
            }
            else -> {
                callback.cancelAsFail()
            }
        }
    }

    /**
     * Caps the batch at maxCount and flags when more were picked. For example, maxCount 3 with 5
     * photos gives preCount 5, overChoose true, and only the first 3 are processed.
     */
    private fun handleResult(photos: List<FileInfo?>, callback: ICallback) {
        FLog.d(TAG, "handleResult photos: $photos")
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        val preCount = photos.size
        val overChoose = preCount > maxCount
        val result = if (maxCount > 0) photos.take(maxCount) else photos
        try {

            result.forEach {
                // Entries with a null FileInfo, uri or path, or a blank path, are skipped
                // silently, so tempFiles can hold fewer items than result.
                val fileInfo = it ?: return@forEach
                val uri = fileInfo.uri ?: return@forEach
                val path = fileInfo.path ?: return@forEach

                if (path.isBlank()) {
                    return@forEach
                }

                val item = JSONObject()

                // The temp name depends only on the source path and the extension
                // FileUtils2.getExtension returns for it.
                val targetFileName = "tmp_${HashUtils.hash("chooseImage_$path")}${FileUtils2.getExtension(path)}"
                val destFile = File(tempDirProvider.getDirForWrite(), targetFileName)
                // openInputStream throws FileNotFoundException for an unreadable uri; that
                // exception reaches the catch below and fails the whole batch.
                val copyResult = FileUtils2.copyStreamToFile(
                    contentResolver.openInputStream(uri),
                    destFile.absolutePath
                )
                FLog.d(TAG, "handleResult copy result=$copyResult")
                if (copyResult) {
                    val size = destFile.length()
                    FLog.d(TAG, "handleResult compressWhenChooseImage : $compressWhenChooseImage")
                    val dstFile = if (compressWhenChooseImage) {
                        // The rotation is read from the fresh copy before compressImage rewrites
                        // it in place, and is then applied to the rewritten file.
                        val rotation = destFile.getExifRotation()
                        // compressImage returns the same File it was called on, so dstFile and
                        // destFile share one path; size and dstSize show the effect of
                        // compression.
                        val photoFile = destFile.compressImage().apply {
                            fixImageOrientation(absolutePath, absolutePath, rotation)
                        }

                        photoFile
                    } else {
                        destFile
                    }

                    val dstSize = dstFile.length()
                    FLog.d(TAG, "result: file:${destFile.absolutePath} dstFile:${dstFile.absolutePath}")
                    FLog.d(TAG, "result: size:$size dstSize:$dstSize")


                    FLog.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$dstFile")
                    tempFilePaths.put("finfile://${dstFile.name}")
                    FLog.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                    item.put("path", "finfile://${dstFile.name}")
                    item.put("size", FileUtils2.getFileSize(dstFile.absolutePath))
                } else {
                    tempFilePaths.put("file:$path")
                    item.put("path", "file:$path")
                    item.put("size", FileUtils2.getFileSize(path))
                }
                tempFiles.put(item)
            }

            // tempFilePaths and tempFiles get one entry per processed image, in the same order.
            val resultMap = JSONObject()
            resultMap.put("tempFilePaths", tempFilePaths)
            resultMap.put("tempFiles", tempFiles)
            resultMap.put("isOverChoose", overChoose)
            mActivity.runOnUiThread { callback.onSuccess(resultMap) }
        } catch (e: Exception) {
            FLog.e(TAG, "chooseImage assemble result exception!")
            mActivity.runOnUiThread { callback.onFail() }
        }
    }

    /**
     * Only png, jpg and jpeg names are compressed toward a 400 KB target, matched
     * case-insensitively, so "a.JPEG" takes the JPEG branch. A blank or other extension leaves the
     * file untouched, and the receiver is always returned.
     */
    private fun File.compressImage(): File {
        val extension = name.fileExtension()
        if (extension.isBlank()) {
            return this
        }

        if (extension.endsWith("png", true)) {
            compressImageToTargetSize(absolutePath, absolutePath, Bitmap.CompressFormat.PNG, 400 * 1024L)
        } else if (extension.endsWith("jpg", true) ||
            extension.endsWith("jpeg", true)
        ) {
            compressImageToTargetSize(absolutePath, absolutePath, Bitmap.CompressFormat.JPEG, 400 * 1024L)
        }
        return this
    }

    /**
     * A missing or empty sourceType array fails at once. Success is never delivered here; it comes
     * later through onActivityResult's ICallback.
     */
    @Throws(JSONException::class)
    fun chooseImage(event: String, param: JSONObject, callback: ApiModule.ApiCallback2) {
        val sourceTypeArray = param.optJSONArray("sourceType")
        if (sourceTypeArray == null) {
            callback.onFail()
            return
        }
        val sourceTypeArraySize = sourceTypeArray.length()
        if (sourceTypeArraySize < 1) {
            callback.onFail()
            return
        }
        // For example, ["original", "compressed"] has length 2, so compression stays on.
        val sizeTypeArray = param.optJSONArray("sizeType")

        // sizeType: compress unless only "original" was requested
        compressWhenChooseImage = sizeTypeArray == null ||
            sizeTypeArray.length() != 1 ||
            sizeTypeArray.get(0) != "original"

        // count
        maxCount = param.optInt("count", 9)

        // camera
        val camera = param.optString("camera", "back")

        // Passed to the scope manager and to CameraLauncher.start.
        val appId = param.optString("appId", "")

        // sourceType
        if (sourceTypeArraySize == 1) {
            // With a single source, any value other than "album" opens the camera, including
            // unknown strings.
            val sourceType = sourceTypeArray.optString(0)
            if (sourceType == "album") {
                openAlbum(event, callback)
            } else {
                openCamera(event, camera, appId, callback)
            }
        } else {
            // Each menu item's id is its index in sourceType, and entries that are neither album
            // nor camera get no item. For example, ["album","camera"] gives ids 0 and 1, and
            // cancel gets 2.
            val bottomSheetMenuItemList = mutableListOf<MenuItem>()
            for (i in 0 until sourceTypeArraySize) {
                val sourceType = sourceTypeArray.optString(i)
                if (sourceType == "album") {
                    bottomSheetMenuItemList.add(
                        BottomSheetMenuItem(
                            mActivity,
                            i,
                            mActivity.getString(R.string.fin_applet_album),
                            null
                        )
                    )
                } else if (sourceType == "camera") {
                    bottomSheetMenuItemList.add(
                        BottomSheetMenuItem(
                            mActivity,
                            i,
                            mActivity.getString(R.string.fin_applet_camera),
                            null
                        )
                    )
                }
            }
            bottomSheetMenuItemList.add(BottomSheetMenuItem(mActivity, sourceTypeArraySize, mActivity.getString(R.string.fin_applet_cancel), null))

            val bottomSheetStyle = ThemeModeUtil.getBottomSheetStyle(finContext.finAppConfig.uiConfig, mActivity)
            BottomSheet.Builder(mActivity, bottomSheetStyle)
                .setMenuItems(bottomSheetMenuItemList)
                    .setListener(object : BottomSheetListener {
                        // Makes only the first tap act, and stops the dismiss that follows a
                        // selection from reporting a second failure.
                        private var isSelected: Boolean = false
                        override fun onSheetShown(bottomSheet: BottomSheet, extra: Any?) {
                        }

                        override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, extra: Any?) {
                            if (isSelected) {
                                return
                            }
                            // The choice is matched by its title text, not its id, so the cancel
                            // item falls into the apiFail branch.
                            val selectedOption = menuItem.title.toString()
                            if (selectedOption == mActivity.getString(R.string.fin_applet_album)) {
                                openAlbum(event, callback)
                            } else if (selectedOption == mActivity.getString(R.string.fin_applet_camera)) {
                                openCamera(event, camera, appId, callback)
                            } else {
                                callback.onFail(apiFail(event))
                            }
                            isSelected = true
                        }

                        // Closing the sheet without picking anything reports apiFail.
                        override fun onSheetDismissed(bottomSheet: BottomSheet, extra: Any?, dismissEvent: Int) {
                            if (!isSelected) {
                                callback.onFail(apiFail(event))
                            }
                        }

                    })
                .show()
        }
    }

    private fun openAlbum(event: String, callback: ApiModule.ApiCallback2) {
        // Multiple selection is enabled only when maxCount is above 1. Whenever MediaChooser
        // invokes the trailing block, it reports apiFail; picked images return through
        // onActivityResult under CHOOSE_PHOTO_FROM_DEVICE.
        MediaChooser.chooseMedia(mActivity, maxCount > 1, CHOOSE_PHOTO_FROM_DEVICE, null) {
            callback.onFail(apiFail(event))
        }
    }

    /**
     * The camera opens only after two checks: the applet's "scope.camera" scope, then the Android
     * CAMERA permission. Scope refusal is recorded with authResultCallback and reported through
     * authDeny. A denied permission maps to unauthorized, and an applet-level block maps to
     * disableAuthorized.
     */
    private fun openCamera(event: String, camera: String, appId: String, callback: ApiModule.ApiCallback2) {
        val authManager = AppletScopeManager(mActivity, appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")
        authManager.requestScope(finContext.host, scopeRequest) {
            if (it) {
                askForPermissions(mActivity, Manifest.permission.CAMERA)
                    .onGranted {
                        val cameraLauncher = CameraLauncher(mActivity)
                        cameraLauncher.mediaType = "IMAGE"
                        // Only the exact string "front" selects the front camera; the default
                        // "back" and any other value use the rear one.
                        cameraLauncher.frontCamera = "front" == camera
                        // Writing into the temp dir keeps camera photos beside album copies; the
                        // shot returns under CHOOSE_PHOTO_FROM_CAMERA.
                        cameraLauncher.outputDir = tempDirProvider.getDirForWrite().absolutePath
                        cameraLauncher.start(appId, CHOOSE_PHOTO_FROM_CAMERA)
                    }
                    .onDenied {
                        callback.unauthorized(event, it)
                    }
                    .onDisallowByApplet {
                        callback.disableAuthorized(event)
                    }
                    .go()
            } else {
                authManager.authResultCallback("scope.camera", false)
                callback.authDeny(event)
            }
        }
    }
}
