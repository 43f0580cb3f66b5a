/*
 * Applies updateCamera requests from the page to the camera held by the host's CameraManager. It
 * parses the JSON, picks an action by "cname" and normalises the value to an allowed set. It then
 * records the value in the web view's pending params and applies it to the current camera unless
 * that web view's camera is hidden; results are sent back through sendCallback on the main thread.
 */
package com.syvonix.lib.applet.camera3

import com.syvonix.lib.applet.camera4.CameraManager
import com.syvonix.lib.applet.barcode.BarcodeCamera
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONException
import org.json.JSONObject

internal class CameraUpdateHandler(
    private val pageCore: PageCore
) {
    private val cameraManager: CameraManager by lazy {
        CameraManager.getOrCreate(pageCore.host)
    }

    /**
     * Throws JSONException when param is not valid JSON. A missing webviewId reads as 0.
     */
    @Throws(JSONException::class)
    fun updateCamera(param: String?, callbackId: String?): Boolean {
        param ?: return false

        val jsonObject = JSONObject(param)
        val webViewId = jsonObject.optInt("webviewId")

        // 相机未激活且未被隐藏时不处理
        if (!cameraManager.isActive && !cameraManager.isHideCamera(webViewId)) {
            return false
        }

        when (jsonObject.optString("cname")) {
            "devicePosition" -> {
                // An unknown or missing value becomes "back": "data":"left" selects the back
                // camera.
                jsonObject.optString("data", "back")
                    .run { if (this == "front" || this == "back") this else "back" }
                    .also {
                        // The pending params are updated before the hide check, so the choice is
                        // kept even while the camera is hidden.
                        cameraManager.getPendingParams(webViewId)?.run { put("devicePosition", it) }

                        // 隐藏时不切换镜头
                        if (cameraManager.isHideCamera(webViewId)) return false

                        (cameraManager.getCurrentAs<BarcodeCamera>())?.run {
                            if (it == "front") {
                                switchCamera(getCameraIds().second)
                            } else {
                                switchCamera(getCameraIds().first)
                            }
                        }

                        sendCallback(callbackId, "updateCamera:ok")
                    }
            }
            "flash" -> {
                jsonObject.optString("data", "auto")
                    .run { if (this == "on" || this == "off" || this == "auto" || this == "torch") this else "auto" }
                    .also {
                        // Returns false before storing anything if there is no current camera or
                        // its id is not an Int.
                        val cameraId = cameraManager.current?.getId() as? Int ?: return false

                        // The flash mode is also stored in the hide params for this camera id.
                        cameraManager.getHideParams(cameraId).flash = it
                        cameraManager.getPendingParams(webViewId)?.run { put("flash", it) }

                        // 隐藏状态下不更新 flash，回调失败
                        if (cameraManager.isHideCamera(webViewId)) {
                            sendCallback(callbackId, "updateCamera:fail")
                            return@also
                        }

                        cameraManager.current?.setFlashMode(it)
                        sendCallback(callbackId, "updateCamera:ok")
                    }
            }
            "frameSize" -> {
                // Reads the "frameSize" key and falls back to "medium" for anything outside small,
                // medium and large.
                jsonObject.optString("frameSize", "medium")
                    .run { if (this == "small" || this == "medium" || this == "large") this else "medium" }
                    .also {
                        cameraManager.getPendingParams(webViewId)?.run { put("frameSize", it) }

                        // 隐藏时不设置 frameSize
                        if (cameraManager.isHideCamera(webViewId)) return false

                        if (it.isNotEmpty()) {
                            cameraManager.current?.setResolution(it)
                            sendCallback(callbackId, "updateCamera:ok")
                        }
                    }
            }
            "updateTCCamera" -> {
                // No callback is sent for this action. A missing "hide" reads as false, which
                // resumes the current camera.
                val hideCamera = jsonObject.optBoolean("hide", false)
                cameraManager.setHideCamera(webViewId, hideCamera)
                // 小程序隐藏 TCCameraView 时关闭相机预览
                if (hideCamera) {
                    cameraManager.current?.pause()
                } else {
                    cameraManager.current?.resume()
                }
            }
            else -> {
                return false
            }
        }

        return true
    }

    /**
     * Posts to the main thread. The optional callback can add fields to the result object before
     * it is passed to invokeCallback.
     */
    fun sendCallback(callbackId: String?, msg: String, callback: (JSONObject.() -> Unit)? = null) {
        MainThreadHandler.get().post {
            val result = JSONObject().also {
                it.put("errMsg", msg)

                callback?.invoke(it)
            }
            pageCore.invokeCallback(callbackId, result.toString())
        }
    }
}
