/*
 * Links a live-pusher native view to an ILivePusher implementation whose class name the host
 * supplies under "live-pusher" in nativeViewClasses. onCreateView loads and builds that class and
 * converts the untyped params to LivePusherParams. It then asks the implementation for a view and
 * an EventHandler, and routes its callbacks through LivePusherCallback onto the event channel
 * under fixed event names. The later update, task and destroy calls use the livePusher and
 * eventHandler fields set there. Until onCreateView has set them, those calls do nothing.
 */
package com.syvonix.lib.applet.livepusher

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePusherNativeView(private val host: Host) : INativeView {

    /**
     * This is set only in onCreateView. It stays null when the host names no class, and then every
     * other method here does nothing.
     */
    private var livePusher: ILivePusher? = null

    /**
     * onInvokeNativeViewTask sends its tasks here; the handler is bound to whichever view
     * onCreateView returned.
     */
    private var eventHandler: ILivePusher.EventHandler? = null

    /**
     * These are the event names LivePusherCallback writes to the EventChannel.
     */
    companion object {
        internal const val LIVE_PUSHER_STATE_CHANGE = "live_pusher_statechange"
        internal const val LIVE_PUSHER_NETSTATUS = "live_pusher_netstatus"
        internal const val LIVE_PUSHER_BGMSTART = "live_pusher_bgmstart"
        internal const val LIVE_PUSHER_BGMCOMPLETE = "live_pusher_bgmcomplete"
        internal const val LIVE_PUSHER_BGMPROGRESS = "live_pusher_bgmprogress"
        internal const val LIVE_PUSHER_VOLUME_NOTIFY = "live_pusher_audiovolumenotify"
        internal const val LIVE_PUSHER_ERROR = "live_pusher_error"
    }

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        val livePusherClassName = host.nativeViewClasses?.get("live-pusher")
        if (livePusherClassName != null) {
            // If the named class cannot be found, Class.forName throws, and the exception
            // propagates out of onCreateView.
            livePusher = Class.forName(livePusherClassName).let { clazz ->
                // Prefer a constructor taking the host, fall back to the no-arg one.
                var livePusher: ILivePusher? = null
                try {
                    livePusher =
                        clazz.getConstructor(Host::class.java).newInstance(host) as ILivePusher
                } catch (e: Exception) {

                }
                // Any failure of the Host constructor, whether it is absent or fails the cast, is
                // swallowed above. clazz.newInstance then needs an accessible no-arg constructor,
                // and its exceptions are not caught.
                if (livePusher == null) {
                    livePusher = clazz.newInstance() as ILivePusher
                }
                livePusher
            }
        }

        return if (livePusher != null) {
            // The code serialises the untyped params.params to JSON and parses it back, so Gson
            // binds the map fields onto LivePusherParams by name.
            val livePusherParams =
                gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
            // If the implementation returns a null view, a plain empty View is returned instead.
            // The event handler is still created against that view, so tasks can still be
            // dispatched.
            livePusher?.onCreateLivePusher(
                context,
                livePusherParams,
                params,
                LivePusherCallback(eventChannel)
            )?.also { livePusherView ->
                eventHandler = livePusher?.onCreateEventHandler(
                    context,
                    params.nativeViewId,
                    livePusherView
                )
            } ?: View(context).also {
                eventHandler = livePusher?.onCreateEventHandler(
                    context,
                    params.nativeViewId,
                    it
                )
            }
        } else {
            // Here livePusher is null, so eventHandler stays null and only an empty View is
            // returned.
            View(context).also {
                eventHandler = livePusher?.onCreateEventHandler(
                    context,
                    params.nativeViewId,
                    it
                )
            }
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        // Only the implementation is notified; livePusher and eventHandler keep their references
        // afterwards.
        livePusher?.onDestroyLivePusher(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Each task name maps to the matching EventHandler method, which receives the raw data and
        // the callback. An unknown name matches no branch, so the callback is never called.
        when (invokeNativeViewTaskParams.eventName) {
            "livePusherStart" -> {
                eventHandler?.livePusherStart(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherStop" -> {
                eventHandler?.livePusherStop(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherPause" -> {
                eventHandler?.livePusherPause(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherResume" -> {
                eventHandler?.livePusherResume(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherSwitchCamera" -> {
                eventHandler?.livePusherSwitchCamera(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherToggleTorch" -> {
                eventHandler?.livePusherToggleTorch(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherSnapshot" -> {
                eventHandler?.livePusherSnapshot(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherStartPreview" -> {
                eventHandler?.livePusherStartPreview(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherStopPreview" -> {
                eventHandler?.livePusherStopPreview(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherPlayBGM" -> {
                eventHandler?.livePusherPlayBGM(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherStopBGM" -> {
                eventHandler?.livePusherStopBGM(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherPauseBGM" -> {
                eventHandler?.livePusherPauseBGM(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherResumeBGM" -> {
                eventHandler?.livePusherResumeBGM(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherSetBGMVolume" -> {
                eventHandler?.livePusherSetBGMVolume(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
            "livePusherSetMICVolume" -> {
                eventHandler?.livePusherSetMICVolume(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // Null or empty params.params are passed on as null instead of being converted through
        // JSON.
        livePusher?.onUpdateLivePusher(
            context,
            if (params.params.isNullOrEmpty()) null else gSon.fromJson(
                gSon.toJson(params.params),
                LivePusherParams::class.java
            ),
            params,
            view
        )
    }

    /**
     * Forwards each ILivePusher callback to the channel under its event name from the companion
     * object. The BGM start and complete callbacks take no arguments and send an empty map.
     */
    class LivePusherCallback(private val channel: INativeView.EventChannel) : ILivePusher.Callback {
        override fun onAudioVolumeNotify(params: Map<String, Any>) {
            channel.send(LIVE_PUSHER_VOLUME_NOTIFY, params)
        }

        override fun onBgmComplete() {
            channel.send(LIVE_PUSHER_BGMCOMPLETE, emptyMap())
        }

        override fun onBgmProgress(params: Map<String, Any>) {
            channel.send(LIVE_PUSHER_BGMPROGRESS, params)
        }

        override fun onBgmStart() {
            channel.send(LIVE_PUSHER_BGMSTART, emptyMap())
        }

        override fun onError(params: Map<String, Any>) {
            channel.send(LIVE_PUSHER_ERROR, params)
        }

        override fun onNetStatus(params: Map<String, Any>) {
            channel.send(LIVE_PUSHER_NETSTATUS, params)
        }

        override fun onStateChange(params: Map<String, Any>) {
            channel.send(LIVE_PUSHER_STATE_CHANGE, params)
        }

    }
}
