// Stand-in for the live-streaming engine's player (outside code: no streaming engine is served).
// It plays nothing: it shows a plain black view and reports the state changes the page's tasks
// cause (2001 connected and 2004 playing on play, 2006 ended on stop), as the engine would.
// The host app names it as the "live-player" native view class.
package com.syvonix.stubs.live

import android.content.Context
import android.graphics.Color
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

class StandInLivePlayer : ILivePlayer {

    override var livePlayerParams: LivePlayerParams? = null
        private set
    override var showNativeViewParams: ShowNativeViewParams = ShowNativeViewParams()
        private set

    private var callback: ILivePlayer.Callback? = null
    private var playing = false

    override fun onCreateLivePlayer(context: Context, params: LivePlayerParams?, viewParams: ShowNativeViewParams, callback: ILivePlayer.Callback): View? {
        livePlayerParams = params
        showNativeViewParams = viewParams
        this.callback = callback
        return View(context).apply { setBackgroundColor(Color.BLACK) }
    }

    private fun state(code: Int) {
        callback?.onStateChange(mapOf("code" to code))
    }

    override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePlayer.EventHandler =
        object : ILivePlayer.EventHandler {
            override fun livePlayerPlay(params: Map<String, Any>?, callback: INativeView.ICallback) {
                if (livePlayerParams?.src.isNullOrEmpty()) {
                    state(-2301)
                    callback.onFail(mapOf("errMsg" to "play:fail no src"))
                    return
                }
                playing = true
                state(2001)
                state(2004)
                ok(callback, "play")
            }

            override fun liveplayerStop(params: Map<String, Any>?, callback: INativeView.ICallback) {
                playing = false
                state(2006)
                ok(callback, "stop")
            }

            override fun liveplayerPause(params: Map<String, Any>?, callback: INativeView.ICallback) {
                playing = false
                ok(callback, "pause")
            }

            override fun liveplayerResume(params: Map<String, Any>?, callback: INativeView.ICallback) {
                playing = true
                state(2004)
                ok(callback, "resume")
            }

            override fun livePlayerMute(params: Map<String, Any>?, callback: INativeView.ICallback) = ok(callback, "mute")

            override fun liveplayerRequestFullScreen(params: Map<String, Any>?, callback: INativeView.ICallback) {
                this@StandInLivePlayer.callback?.onFullScreenChange(mapOf("fullScreen" to true, "direction" to (params?.get("direction") ?: 0)))
                ok(callback, "requestFullScreen")
            }

            override fun livePlayerExitFullScreen(params: Map<String, Any>?, callback: INativeView.ICallback) {
                this@StandInLivePlayer.callback?.onFullScreenChange(mapOf("fullScreen" to false))
                ok(callback, "exitFullScreen")
            }

            override fun livePlayerExitPictureInPicture(params: Map<String, Any>?, callback: INativeView.ICallback) {
                this@StandInLivePlayer.callback?.onLeavePictureInPicture()
                ok(callback, "exitPictureInPicture")
            }

            override fun liveplayerSnapshot(params: Map<String, Any>?, callback: INativeView.ICallback) =
                callback.onFail(mapOf("errMsg" to "snapshot:fail no frame"))

            private fun ok(callback: INativeView.ICallback, name: String) = callback.onSuccess(mapOf("errMsg" to "$name:ok"))
        }

    override fun onUpdateLivePlayer(context: Context, params: LivePlayerParams?, viewParams: ShowNativeViewParams, view: View) {
        if (params != null) {
            livePlayerParams = params
        }
        showNativeViewParams = viewParams
    }

    override fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View) {
        playing = false
        callback = null
    }
}
