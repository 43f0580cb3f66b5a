/*
 * Defines the contract between the applet framework and a live-stream player engine. The engine
 * makes its view in onCreateLivePlayer and reports player events through the Callback passed
 * there. onCreateEventHandler takes a view and returns the handler for the page's player tasks,
 * each answered through an INativeView.ICallback. onUpdateLivePlayer applies new params to an
 * existing view, and onDestroyLivePlayer is given the native view id and the view when it goes.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A live-stream player engine that the host app names (native view class "live-player").
 */
interface ILivePlayer {

    /**
     * Events that go from the engine to the page; the two picture-in-picture events carry no
     * payload.
     */
    interface Callback {
        fun onStateChange(params: Map<String, Any>)

        fun onFullScreenChange(params: Map<String, Any>)

        fun onObjectFit(params: Map<String, Any>)

        fun onNetStatus(params: Map<String, Any>)

        fun onAudioVolumeNotify(params: Map<String, Any>)

        fun onEnterPictureInPicture()

        fun onLeavePictureInPicture()
    }

    /**
     * The page's player tasks; each answers through the callback.
     */
    interface EventHandler {
        fun livePlayerPlay(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerMute(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerExitFullScreen(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerExitPictureInPicture(params: Map<String, Any>?, callback: INativeView.ICallback)

        /**
         * The pause, resume, stop, full-screen and snapshot tasks are spelled with a lowercase
         * "liveplayer", so an implementation must override them under exactly that name.
         */
        fun liveplayerPause(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerResume(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerStop(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerRequestFullScreen(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerSnapshot(params: Map<String, Any>?, callback: INativeView.ICallback)
    }

    val livePlayerParams: LivePlayerParams?

    val showNativeViewParams: ShowNativeViewParams

    /**
     * The player's view, or null when the engine shows none.
     */
    fun onCreateLivePlayer(context: Context, params: LivePlayerParams?, viewParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler

    /**
     * Unlike onCreateLivePlayer's nullable result, the view here is non-null, so this call applies
     * only to an engine that showed a view.
     */
    fun onUpdateLivePlayer(context: Context, params: LivePlayerParams?, viewParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)
}
