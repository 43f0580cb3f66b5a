/*
 * Defines the contract between the applet framework and a live-stream pusher engine that covers
 * push, preview, camera and torch, background music and microphone volume. The engine builds its
 * view in onCreateLivePusher and reports state, network, volume, error and background-music events
 * through the Callback passed there. onCreateEventHandler returns the handler for the page's
 * pusher tasks on a view, and each task is answered through an INativeView.ICallback. Unlike the
 * player contract, it also exposes the pushing state, boolean flags kept by string key, and calls
 * for page resume and pause.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A live-streaming pusher engine that the host app names (native view class "live-pusher").
 */
interface ILivePusher {

    /**
     * Events that go from the engine to the page; background-music start and completion carry no
     * payload, but its progress does.
     */
    interface Callback {
        fun onStateChange(params: Map<String, Any>)

        fun onNetStatus(params: Map<String, Any>)

        fun onAudioVolumeNotify(params: Map<String, Any>)

        fun onError(params: Map<String, Any>)

        fun onBgmStart()

        fun onBgmProgress(params: Map<String, Any>)

        fun onBgmComplete()
    }

    /**
     * The page's pusher tasks; each answers through the callback.
     */
    interface EventHandler {
        /**
         * The params may be null for any task, so an implementation must handle a task that is
         * sent without params.
         */
        fun livePusherStart(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStop(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPause(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherResume(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSwitchCamera(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherToggleTorch(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSnapshot(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStartPreview(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStopPreview(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPlayBGM(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStopBGM(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPauseBGM(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherResumeBGM(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSetBGMVolume(params: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSetMICVolume(params: Map<String, Any>?, callback: INativeView.ICallback)
    }

    /**
     * The engine's pushing state: 32 pushing, 34 previewing (not pushing), 37 paused.
     */
    val state: Int

    /**
     * Nullable, matching the params that the create and update calls may receive.
     */
    val livePusherParams: LivePusherParams?

    val showNativeViewParams: ShowNativeViewParams

    /**
     * Reads a boolean flag by key, as written through setBooleanValue; which keys exist is left to
     * the engine.
     */
    fun getBooleanValue(key: String): Boolean

    fun setBooleanValue(key: String, value: Boolean)

    fun onPageResume(isByOuter: Boolean)

    fun onPagePause(isByOuter: Boolean)

    /**
     * The pusher's view, or null when the engine shows none.
     */
    fun onCreateLivePusher(context: Context, params: LivePusherParams?, viewParams: ShowNativeViewParams, callback: Callback): View

    /**
     * Takes the pusher's view, which onCreateLivePusher declares as non-null.
     */
    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler

    fun onUpdateLivePusher(context: Context, params: LivePusherParams?, viewParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)
}
