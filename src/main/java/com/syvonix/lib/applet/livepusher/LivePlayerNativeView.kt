/*
 * Connects a live-player implementation named in the host configuration to the native-view
 * lifecycle. onCreateView must run first. It builds the ILivePlayer by reflection, creates its
 * view with params parsed into LivePlayerParams, and keeps the event handler that
 * onInvokeNativeViewTask dispatches to. onUpdateView and onDestroyView reuse the same player, and
 * player events go out on the channel through a LivePlayerCallback. With no "live-player" entry,
 * both fields stay null, a blank View is returned and every later call does nothing.
 */
package com.syvonix.lib.applet.livepusher

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePlayerNativeView(private val host: Host) : INativeView {

    private var livePlayer: ILivePlayer? = null
    private var eventHandler: ILivePlayer.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        host.nativeViewClasses?.get("live-player")?.let { className ->
            val playerClass = Class.forName(className)
            // Prefer a constructor taking the host, fall back to the no-arg constructor
            livePlayer = try {
                playerClass
                    .getConstructor(Host::class.java)
                    .newInstance(host) as ILivePlayer
            } catch (e: Exception) {
                null
            } ?: playerClass
                .newInstance() as ILivePlayer
        }
        // The Gson round trip converts the untyped params map into LivePlayerParams.
        val view = livePlayer?.onCreateLivePlayer(context, gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java), params, LivePlayerCallback(eventChannel))
        // A null view from the player, or a missing player, is replaced by a blank View, and the
        // event handler is still created for it.
        return if (view == null) {
            val v = View(context)
            eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, v)
            v
        } else {
            view.also { eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, it) }
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePlayer?.onDestroyLivePlayer(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(context: Context, invokeNativeViewTaskParams: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) {
        // Matching is exact and case-sensitive, so "livePlayerPlay" and "liveplayerPause" must
        // arrive spelled as written here. An unmatched name leaves the callback unanswered.
        when (invokeNativeViewTaskParams.eventName) {
            "livePlayerPlay" -> eventHandler?.livePlayerPlay(invokeNativeViewTaskParams.data, callback)
            "livePlayerMute" -> eventHandler?.livePlayerMute(invokeNativeViewTaskParams.data, callback)
            "livePlayerExitFullScreen" -> eventHandler?.livePlayerExitFullScreen(invokeNativeViewTaskParams.data, callback)
            "livePlayerExitPictureInPicture" -> eventHandler?.livePlayerExitPictureInPicture(invokeNativeViewTaskParams.data, callback)
            "liveplayerPause" -> eventHandler?.liveplayerPause(invokeNativeViewTaskParams.data, callback)
            "liveplayerResume" -> eventHandler?.liveplayerResume(invokeNativeViewTaskParams.data, callback)
            "liveplayerStop" -> eventHandler?.liveplayerStop(invokeNativeViewTaskParams.data, callback)
            "liveplayerRequestFullScreen" -> eventHandler?.liveplayerRequestFullScreen(invokeNativeViewTaskParams.data, callback)
            "liveplayerSnapshot" -> eventHandler?.liveplayerSnapshot(invokeNativeViewTaskParams.data, callback)
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // Null or empty params are passed on as null instead of a parsed LivePlayerParams.
        livePlayer?.onUpdateLivePlayer(context, if (params.params.isNullOrEmpty()) null else gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java), params, view)
    }
}
