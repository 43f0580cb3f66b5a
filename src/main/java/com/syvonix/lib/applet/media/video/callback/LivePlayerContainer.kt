package com.syvonix.lib.applet.media.video.callback

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.livepusher.LivePlayerNativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.widget.AppletWidgetView
import org.json.JSONObject

/**
 * The live players of one page, the live pusher's twin (LivePusherContainer): the layer of the
 * players the service places (each a LivePlayerNativeView on the engine the host app names under
 * "live-player"), and the player views that LivePlayerManager made for this page, by nativeViewId,
 * for its same-layer elements to draw on.
 */
@SuppressLint("ViewConstructor")
class LivePlayerContainer(private val pageCore: PageCore) : AppletWidgetView(pageCore.context) {

    val livePlayerViews: Map<String, View>
        get() = LivePlayerManager.playerViews
            .filterValues { it.sourceInfo === pageCore }
            .mapNotNull { (id, controller) -> controller.view?.let { id to it } }
            .toMap()

    /** The players the service placed: each one's native view and its view, by nativeViewId. */
    private val players = mutableMapOf<String, Pair<LivePlayerNativeView, View>>()

    /** Places a player where its style (dp) puts it; an id placed already, or no engine named, fails. */
    fun showLivePlayer(params: String, callbackId: String?) {
        val show = gSon.fromJson(params, ShowNativeViewParams::class.java)
        if (show.nativeViewId in players || pageCore.host.nativeViewClasses?.get("live-player") == null) {
            return pageCore.invokeCallback(callbackId, apiFailString("showLivePlayer"))
        }
        val player = LivePlayerNativeView(pageCore.host)
        // The player's events go to the service as the pusher's do, under the player's event.
        val view = player.onCreateView(context, show, object : INativeView.EventChannel {
            override fun send(event: String, params: Map<String, Any>) = pageCore.sendEvent(
                "custom_event_onLivePlayerTask", gSon.toJson(NativeViewEvent(event, show.nativeViewId, params)))
        })
        players[show.nativeViewId] = player to view
        addView(view, place(show.style))
        pageCore.invokeCallback(callbackId, apiOkString("showLivePlayer"))
    }

    /** New params go to the engine; a style given moves the player. */
    fun updateLivePlayer(params: String, callbackId: String?) {
        val update = gSon.fromJson(params, ShowNativeViewParams::class.java)
        val (player, view) = players[update.nativeViewId]
            ?: return pageCore.invokeCallback(callbackId, apiFailString("updateLivePlayer"))
        player.onUpdateView(context, update, view)
        update.style?.let { view.layoutParams = place(it) }
        pageCore.invokeCallback(callbackId, apiOkString("updateLivePlayer"))
    }

    fun removeLivePlayer(params: String, callbackId: String?) {
        val id = JSONObject(params).optString("nativeViewId")
        val (player, view) = players.remove(id)
            ?: return pageCore.invokeCallback(callbackId, apiFailString("removeLivePlayer"))
        player.onDestroyView(context, id, view)
        removeView(view)
        pageCore.invokeCallback(callbackId, apiOkString("removeLivePlayer"))
    }

    /** A task of the page (livePlayerPlay, liveplayerPause, liveplayerStop ...), answered as the engine answers it. */
    fun invokeLivePlayerTask(params: String, callback: ICallback) {
        val task = gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        val (player, view) = players[task.nativeViewId]
            ?: return callback.onFail(apiFail("invokeLivePlayerTask", "no player ${task.nativeViewId}"))
        player.onInvokeNativeViewTask(context, task, view, object : INativeView.ICallback {
            override fun onSuccess(data: Map<String, Any>) = callback.onSuccess(JSONObject(data))

            override fun onFail(data: Map<String, Any>) = callback.onFail(JSONObject(data))
        })
    }

    private fun place(style: ShowNativeViewParams.Style?) = FrameLayout.LayoutParams(
        style?.width?.dp2px(context).orZero(), style?.height?.dp2px(context).orZero()
    ).apply {
        leftMargin = style?.left?.dp2px(context).orZero()
        topMargin = style?.top?.dp2px(context).orZero()
    }
}
