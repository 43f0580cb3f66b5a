// Stand-in for the live-streaming engine's pusher (outside code: no streaming engine is served).
// It pushes nothing: it shows a plain black view, keeps the pushing state the page's tasks move it
// through (34 previewing, 32 pushing, 37 paused) and reports each change as the engine would.
// The host app names it as the "live-pusher" native view class.
package com.syvonix.stubs.live

import android.content.Context
import android.graphics.Color
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

class StandInLivePusher : ILivePusher {

    override var state: Int = 0
        private set
    override var livePusherParams: LivePusherParams? = null
        private set
    override var showNativeViewParams: ShowNativeViewParams = ShowNativeViewParams()
        private set

    private val values = HashMap<String, Boolean>()
    private var callback: ILivePusher.Callback? = null

    override fun getBooleanValue(key: String): Boolean = values[key] == true

    override fun setBooleanValue(key: String, value: Boolean) {
        values[key] = value
    }

    override fun onPageResume(isByOuter: Boolean) {}

    override fun onPagePause(isByOuter: Boolean) {}

    override fun onCreateLivePusher(context: Context, params: LivePusherParams?, viewParams: ShowNativeViewParams, callback: ILivePusher.Callback): View {
        livePusherParams = params
        showNativeViewParams = viewParams
        this.callback = callback
        state = 34
        // the engine asks for camera and microphone first; here they are there at once
        callback.onStateChange(mapOf("onPusherPermissionComplete" to true))
        return View(context).apply { setBackgroundColor(Color.BLACK) }
    }

    private fun move(to: Int, code: Int, message: String, callback: INativeView.ICallback, errMsg: String) {
        state = to
        this.callback?.onStateChange(mapOf("code" to code, "message" to message))
        callback.onSuccess(mapOf("errMsg" to "$errMsg:ok"))
    }

    override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePusher.EventHandler =
        object : ILivePusher.EventHandler {
            override fun livePusherStart(params: Map<String, Any>?, callback: INativeView.ICallback) {
                if (livePusherParams?.url.isNullOrEmpty()) {
                    this@StandInLivePusher.callback?.onError(mapOf("errCode" to -1307, "errMsg" to "no push url"))
                    callback.onFail(mapOf("errMsg" to "start:fail no push url"))
                    return
                }
                move(32, 1002, "push started", callback, "start")
            }

            override fun livePusherStop(params: Map<String, Any>?, callback: INativeView.ICallback) =
                move(34, 3004, "push stopped", callback, "stop")

            override fun livePusherPause(params: Map<String, Any>?, callback: INativeView.ICallback) =
                if (state == 32) move(37, 1021, "push paused", callback, "pause") else callback.onFail(mapOf("errMsg" to "pause:fail not pushing"))

            override fun livePusherResume(params: Map<String, Any>?, callback: INativeView.ICallback) =
                if (state == 37) move(32, 1022, "push resumed", callback, "resume") else callback.onFail(mapOf("errMsg" to "resume:fail not paused"))

            override fun livePusherSwitchCamera(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "switchCamera")
            override fun livePusherToggleTorch(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "toggleTorch")
            override fun livePusherSnapshot(params: Map<String, Any>?, callback: INativeView.ICallback) =
                callback.onFail(mapOf("errMsg" to "snapshot:fail no camera frame"))
            override fun livePusherStartPreview(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "startPreview")
            override fun livePusherStopPreview(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "stopPreview")

            override fun livePusherPlayBGM(params: Map<String, Any>?, callback: INativeView.ICallback) {
                this@StandInLivePusher.callback?.onBgmStart()
                ok(callback, "playBGM")
            }

            override fun livePusherStopBGM(params: Map<String, Any>?, callback: INativeView.ICallback) {
                this@StandInLivePusher.callback?.onBgmComplete()
                ok(callback, "stopBGM")
            }

            override fun livePusherPauseBGM(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "pauseBGM")
            override fun livePusherResumeBGM(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "resumeBGM")
            override fun livePusherSetBGMVolume(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "setBGMVolume")
            override fun livePusherSetMICVolume(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "setMICVolume")

            private fun ok(callback: INativeView.ICallback, name: String) = callback.onSuccess(mapOf("errMsg" to "$name:ok"))
        }

    override fun onUpdateLivePusher(context: Context, params: LivePusherParams?, viewParams: ShowNativeViewParams, view: View) {
        if (params != null) {
            livePusherParams = params
        }
        showNativeViewParams = viewParams
    }

    override fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View) {
        state = 0
        callback = null
    }
}
