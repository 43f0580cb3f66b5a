/*
 * Embeds an applet camera widget in a page, sized and placed from JSON params given in dp.
 * openCamera asks for the applet's "scope.camera" scope and then the Android CAMERA permission,
 * and only then does insertCamera build a FrameLayout holding a CameraView. updateCamera merges
 * changed keys into the params cached per webview id in CameraManager, then hides, reopens or
 * moves the camera. attach must run before any other call, since pageCore is lateinit and both
 * cameraManager and cameraCommander read it. Each result reaches the page as an "<event>:ok" or
 * "<event>:fail ..." string through cameraCommander.
 */
package com.syvonix.lib.applet.camera3

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera4.CameraManager
import com.syvonix.lib.applet.barcode.CameraApi
import com.syvonix.lib.applet.barcode.CameraView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.widget.AppletWidgetView
import com.google.gson.Gson
import org.json.JSONObject

class InlineCameraView(context: Context) : AppletWidgetView(context) {

    companion object {
        private const val TAG = "c"
    }

    /**
     * Resolved on first use from pageCore.host, so it must not be touched before attach.
     */
    private val cameraManager: CameraManager by lazy {
        CameraManager.getOrCreate(pageCore.host)
    }

    private lateinit var pageCore: PageCore
    private lateinit var frameLayout: FrameLayout
    private lateinit var camera1: CameraView

    private val gSon by lazy {
        Gson()
    }

    private val cameraCommander
        get() = pageCore.cameraCommander

    /**
     * Set by openCamera and updateCamera; when it is non-null, detaching from the window sends
     * "action fail" for it.
     */
    private var callbackId: String? = null

    /**
     * Stays -1 until insertCamera finishes, so removeCamera matches no id before then.
     */
    private var webviewId = -1

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        callbackId?.let {
            cameraCommander.sendCallback(it, "action fail")
        }
    }

    /**
     * Stores the page core that the lazy cameraManager and the cameraCommander getter read later.
     */
    fun attach(pageCore: PageCore, config: AppConfig) {
        this.pageCore = pageCore
    }

    private fun insertCamera(params: String?, callbackId: String?, eventName: String = "insertCamera") {
        // A params string that fails to parse gets a fail callback and no view.
        val cameraParams = try {
            gSon.fromJson(params, CameraParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            cameraCommander.sendCallback(callbackId, "$eventName:fail invalid params")
            return
        }

        // The raw JSON is cached per webview id; mergeUpdate and applyUpdate later treat it as the
        // current state to diff against.
        cameraManager.setPendingParams(cameraParams.webviewId, JSONObject(params!!))

        // A hidden camera still gets a real 1x1 px frame, placed one pixel past the top-left
        // corner.
        val lp = if (cameraParams.hide) {
            ViewGroup.MarginLayoutParams(1, 1).apply {
                leftMargin = -1
                topMargin = -1
            }
        } else {
            // Each dp value is cut to an Int before conversion, so a width of 120.7 becomes 120
            // dp; a missing field gives 0 px.
            ViewGroup.MarginLayoutParams(
                    cameraParams.position.width?.toInt()?.let { DimensionUtils.dp2px(it, context) } ?: 0,
                    cameraParams.position.height?.toInt()?.let { DimensionUtils.dp2px(it, context) } ?: 0
            ).apply {
                leftMargin = cameraParams.position.left?.toInt()?.let { DimensionUtils.dp2px(it, context) } ?: 0
                topMargin = cameraParams.position.top?.toInt()?.let { DimensionUtils.dp2px(it, context) } ?: 0
            }
        }

        // Drops the frame from an earlier insert, so this view holds at most one camera frame.
        if (::frameLayout.isInitialized) removeView(frameLayout)
        frameLayout = FrameLayout(context).apply {
            tag = cameraParams.cameraId
            setTag(R.id.fin_applet_camera_direct_parent, true)
        }

        // Hidden scan-code mode forces the flash off.
        if (cameraParams.hide && cameraParams.isScanCodeMode()) {
            cameraParams.flash = "off"
        }

        camera1 = CameraView(pageCore, cameraParams).apply {
            setBackgroundColor(Color.TRANSPARENT)
            tag = cameraParams.cameraId
            // Each state change sends "<event>:ok" with maxZoom, attaches a ScanCodeHandler while
            // scanning, and, for a hidden camera, removes the CameraView 50 ms later.
            setStateCallback(object : CameraView.StateCallback {
                override fun onStateChanged(camera: CameraApi<*>, status: CameraApi.CameraStatus) {
                    cameraCommander.sendCallback(callbackId, "${eventName}:ok") {
                        put("maxZoom", status.maxZoom)
                    }

                    if (camera.isScanning()) {
                        camera.addPreviewCallback(ScanCodeHandler(pageCore))
                    }

                    if (cameraParams.hide) {
                        this@apply.postDelayed({
                            removeCamera(cameraParams.webviewId)
                        }, 50)
                    }
                }
            })
        }
        // Pauses the manager's current camera for a hidden insert and resumes it otherwise, then
        // records the hidden flag for this webview.
        setPaused(cameraParams.hide)
        cameraManager.setHideCamera(cameraParams.webviewId, cameraParams.hide)

        frameLayout.addView(camera1, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        addView(frameLayout, lp)
        webviewId = cameraParams.webviewId
    }

    /**
     * callbackId is stored before the null check, so null params send no callback now but still
     * leave an "action fail" for detach. The view's context must be an Activity, or the cast below
     * throws.
     */
    fun openCamera(params: String?, callbackId: String?, eventName: String = "insertCamera") {
        FLog.d(TAG, "openCamera params=$params")
        this.callbackId = callbackId
        if (params == null) return
        val appId = pageCore.host.appId
        val appletScopeManager = AppletScopeManager(context, appId)

        val request = ScopeRequest()
        request.addScope("scope.camera")

        appletScopeManager.requestScope(pageCore.host, request) { allowed ->
            if (allowed) {
                // 检查Android平台权限是否允许
                val activity = context as Activity
                // Each of the three permission outcomes reports back to the scope manager before
                // sending its callback; only the granted path inserts the camera.
                checkPermissions(activity, Manifest.permission.CAMERA, onGranted = {
                    appletScopeManager.authResultCallback("scope.camera", true)
                    insertCamera(params, callbackId, eventName)
                }, onDenied = {
                    appletScopeManager.authResultCallback("scope.camera", false)
                    cameraCommander.sendCallback(callbackId, "$eventName:fail unauthorized")
                }, onDisabledRequest = {
                    appletScopeManager.authResultCallback("scope.camera", false)
                    cameraCommander.sendCallback(callbackId, "$eventName:fail unauthorized disableauthorized")
                })
            } else {
                // The applet scope was refused, so the system permission is never asked for.
                appletScopeManager.authResultCallback("scope.camera", false)
                cameraCommander.sendCallback(callbackId, "$eventName:fail auth deny")
            }
        }
    }

    private fun setPaused(paused: Boolean) {
        if (paused) {
            cameraManager.current?.pause()
        } else {
            cameraManager.current?.resume()
        }
    }

    /**
     * update tells whether any key changed; oldHidden and newHidden are the hide flag before and
     * after the merge.
     */
    data class MergeResult(
        val update: Boolean,
        val oldHidden: Boolean,
        val newHidden: Boolean
    )

    // Copies changed keys of the update into the cached params of the same webview.
    private fun mergeUpdate(updateJson: JSONObject): MergeResult {
        /**
         * When the update has no "hide", newHidden keeps oldHidden. "cname" is never copied, and
         * "position" is skipped whenever the camera ends up hidden. If nothing is cached for the
         * webview, every non-null key counts as changed but nothing is stored. Example: cached
         * {"hide":false,"flash":"off"} and update {"cname":"updateCamera","flash":"on"} write
         * flash "on" and give (true, false, false).
         */
        var update = false
        val webviewId = updateJson.optInt("webviewId", 0)
        val oldParams = cameraManager.getPendingParams(webviewId)
        val oldHidden = oldParams?.optBoolean("hide", false) ?: false
        val newHidden = updateJson.optBoolean("hide", oldHidden)
        updateJson.keys().forEach { key ->
            if (key == "cname") return@forEach
            if (key == "position" && newHidden) return@forEach
            val value = updateJson.opt(key)
            val oldValue = oldParams?.opt(key)
            if (value != null && value != oldValue) {
                oldParams?.put(key, value)
                update = true
            }
        }
        return MergeResult(update, oldHidden, newHidden)
    }

    /**
     * oldPosition is read before mergeUpdate because the merge writes the new position into the
     * same cached object.
     */
    private fun applyUpdate(json: JSONObject, callbackId: String?): Boolean {
        val webviewId = json.optInt("webviewId")
        val oldParams = cameraManager.getPendingParams(webviewId)
        val oldPosition = oldParams?.optJSONObject("position")
        val mergeResult = mergeUpdate(json)
        if (!mergeResult.update) {
            cameraCommander.sendCallback(callbackId, "updateCamera:ok")
            return false
        }
        // Shown to hidden: marks this view's camera hidden and removes the CameraView for the
        // webview id in the update.
        if (!mergeResult.oldHidden && mergeResult.newHidden) {
            cameraManager.setHideCamera(this.webviewId, true)
            removeCamera(webviewId)
        } else if (mergeResult.oldHidden && !mergeResult.newHidden) {
            // Hidden to shown: reopens from the merged cached params under the "updateCamera"
            // event. That path sends its own callback, so this branch returns early.
            cameraManager.setHideCamera(this.webviewId, false)
            val openParams = oldParams?.toString() ?: ""
            openCamera(openParams, callbackId, "updateCamera")
            return true
        } else if (!mergeResult.oldHidden) {
            val position = json.optJSONObject("position")
            if (position == null) {
                cameraCommander.sendCallback(callbackId, "updateCamera:ok")
                return true
            }
            // The normalized values are compared with the old position; if all four match, no
            // relayout happens.
            val left = DimensionUtils.normalize(position.optDouble("left"))
            val top = DimensionUtils.normalize(position.optDouble("top"))
            val width = DimensionUtils.normalize(position.optDouble("width"))
            val height = DimensionUtils.normalize(position.optDouble("height"))
            if (oldPosition != null
                && left == oldPosition.optDouble("left")
                && top == oldPosition.optDouble("top")
                && width == oldPosition.optDouble("width")
                && height == oldPosition.optDouble("height")
            ) {
                cameraCommander.sendCallback(callbackId, "updateCamera:ok")
                return true
            }
            // Layout changes run on the main thread. The second post comes after requestLayout,
            // and it calls start again on a camera that is already started.
            MainThreadHandler.get().post {
                val lp = frameLayout.layoutParams
                if (lp is FrameLayout.LayoutParams) {
                    lp.width = DimensionUtils.dp2px(width, context)
                    lp.height = DimensionUtils.dp2px(height, context)
                    lp.leftMargin = DimensionUtils.dp2px(left, context)
                    lp.topMargin = DimensionUtils.dp2px(top, context)
                }
                frameLayout.requestLayout()
                MainThreadHandler.get().post {
                    if (cameraManager.current?.isStarted() == true) {
                        cameraManager.current?.start()
                    }
                }
            }
        }
        // Reached after a hide and after posting a resize, and also when the camera was hidden
        // before and stays hidden.
        cameraCommander.sendCallback(callbackId, "updateCamera:ok")
        return true
    }

    /**
     * A malformed params string makes the JSONObject constructor throw a JSONException. The page
     * commander's updateCamera handles the request first; local merging runs only when it returns
     * false.
     */
    fun updateCamera(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateCamera params=$params")
        this.callbackId = callbackId
        if (params == null) return
        val json = JSONObject(params)
        if (pageCore.cameraCommander.updateCamera(params, callbackId)) {
            return
        }
        val cname = json.optString("cname")
        // Only cname "updateCamera" is applied; any other value, including a missing one (an empty
        // string), gets a fail callback.
        when (cname) {
            "updateCamera" -> {
                applyUpdate(json, callbackId)
            }
            else -> {
                FLog.w(TAG, "updateCamera unknown cname:$cname")
                cameraCommander.sendCallback(callbackId, "updateCamera:fail - unknown cname:$cname")
            }
        }
    }

    /**
     * Removes only the CameraView, so the empty frame stays in the layout. Returns whether the id
     * matched this view's camera.
     */
    fun removeCamera(webviewId: Int): Boolean {
        if (this.webviewId == webviewId) {
            frameLayout.removeView(camera1)
            return true
        }
        return false
    }

}
