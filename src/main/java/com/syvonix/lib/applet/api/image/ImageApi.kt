/*
 * Routes the applet's image events to one `ImageModuleHandler`, which is built lazily on first use
 * and shared by every route, including `onActivityResult`. The editImage and cropImage events go
 * to the same handler method and differ only in the crop mode string passed along. Saving to the
 * photo album first asks for the `scope.writePhotosAlbum` scope and reaches the handler only if it
 * is granted. `onDestroy` tears the handler down only if some earlier call created it.
 */
package com.syvonix.lib.applet.api.image

import android.content.Intent
import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.api.ApiModule.ApiCallback2
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class ImageApi constructor(
    private val host: Host
) : ApiModule(host.activity) {

    companion object {
        private const val MODULE = "ImageModule"
        private const val CHOOSE_IMAGE = "chooseImage"
        private const val PREVIEW_IMAGE = "previewImage"
        private const val PREVIEW_MEDIA = "previewMedia"
        private const val COMPRESS_IMAGE = "compressImage"
        private const val SAVE_IMAGE_TO_PHOTOS_ALBUM = "saveImageToPhotosAlbum"
        private const val EDIT_IMAGE = "editImage"
        private const val CROP_IMAGE = "cropImage"
        private const val FIXED_CROP = "fixedCrop"
        private const val UN_FIXED_CROP = "unFixedCrop"
    }

    /**
     * `FIXED_CROP` and `UN_FIXED_CROP` are not listed, because they are mode strings handed to the
     * handler, not event names.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            CHOOSE_IMAGE,
            PREVIEW_IMAGE,
            PREVIEW_MEDIA,
            COMPRESS_IMAGE,
            SAVE_IMAGE_TO_PHOTOS_ALBUM,
            EDIT_IMAGE,
            CROP_IMAGE
        )
    }

    // Held separately so onDestroy can tell whether the handler was ever created
    private val imageModuleHandlerLazy = lazy {
        ImageModuleHandler(host)
    }

    /**
     * Reads through the lazy above, so whichever entry point runs first builds the handler.
     */
    private val imageModuleHandler by imageModuleHandlerLazy

    /**
     * Reading the handler here builds it if no earlier call did, so a result can arrive before any
     * image event was invoked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        return imageModuleHandler.handleActivityResult(requestCode, resultCode, data, callback)
    }

    override fun onDestroy() {
        if (!imageModuleHandlerLazy.isInitialized()) {
            return
        }
        imageModuleHandler.destroy()
    }

    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback2) {
        FLog.d(MODULE, "invoke event=$event param=$param callback=$callback")
        // A null param returns here without calling the callback at all, while an unknown event
        // gets `onFail`.
        param ?: return

        when (event) {
            CHOOSE_IMAGE -> chooseImage(CHOOSE_IMAGE, param, callback)
            PREVIEW_IMAGE -> previewImage(param, callback)
            PREVIEW_MEDIA -> previewMedia(param, callback)
            COMPRESS_IMAGE -> compressImage(param, callback)
            SAVE_IMAGE_TO_PHOTOS_ALBUM -> saveImageToAlbum(SAVE_IMAGE_TO_PHOTOS_ALBUM, param, callback as ICallback)
            // editImage uses the free crop mode and cropImage the fixed one, and both end in the
            // handler's `editImage`.
            EDIT_IMAGE -> cropImage(UN_FIXED_CROP, param, callback as ICallback)
            CROP_IMAGE -> cropImage(FIXED_CROP, param, callback as ICallback)
            else -> callback.onFail()
        }
    }

    private fun chooseImage(event: String, param: JSONObject, callback: ApiCallback2) {
        FLog.d(MODULE, "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

    private fun cropImage(event: String, param: JSONObject, callback: ICallback) {
        imageModuleHandler.editImage(event, param, callback)
    }

    private fun saveImageToAlbum(event: String, param: JSONObject, callback: ICallback) {
        val appletScopeManager = AppletScopeManager(context, host.appId)
        val request = ScopeRequest()
        request.addScope("scope.writePhotosAlbum")
        // The scope check completes through the lambda; on grant the handler also gets the scope
        // manager and request, and on denial the refusal is reported to the manager before
        // `authDeny` goes to the caller.
        appletScopeManager.requestScope(host, request) {
            if (it) {
                imageModuleHandler.saveImageToAlbum(event, param, appletScopeManager, request, callback)
            } else {
                appletScopeManager.authResultCallback("scope.writePhotosAlbum", false)
                callback.authDeny(event)
            }
        }
    }

}
