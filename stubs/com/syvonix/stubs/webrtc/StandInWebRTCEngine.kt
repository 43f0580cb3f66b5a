// Stand-in for the host app's WebRTC media engine (outside code: no WebRTC engine is served).
// It streams nothing: each video the page inserts gets a plain black SurfaceView, kept by the
// element's id until the page removes it (the engine then takes the view off the page); audios
// are kept by id. Update and remove of an id it doesn't hold, or an element without an id, are
// answered null, as the engine answers what it can't do. The host app registers it with
// EventHelper for the six WebRTC events.
package com.syvonix.stubs.webrtc

import android.graphics.Color
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.gson.Gson
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper

class StandInWebRTCEngine : EventHelper.EventReceiver {

    private val videos = HashMap<String, SurfaceView>()
    private val audios = HashSet<String>()

    override fun onEvent(host: Host, event: String, params: Any?, callbackId: String?, handler: FinEventHandler?) {
        val element = runCatching { Gson().fromJson(params as String, WebRTCVideo.Params::class.java) }.getOrNull()
        val id = element?.id.orEmpty()
        val result: Any? = if (element == null || id.isEmpty()) null else when (event) {
            "insertWebRTCVideo" -> if (id in videos) null else
                WebRTCVideo(element, SurfaceView(host.activity).apply { setBackgroundColor(Color.BLACK) }.also { videos[id] = it })
            "updateWebRTCVideo" -> videos[id]?.let { WebRTCVideo(element, it) }
            "removeWebRTCVideo" -> videos.remove(id)?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                WebRTCVideo(element, it)
            }
            "insertWebRTCAudio" -> element.takeIf { audios.add(id) }
            "updateWebRTCAudio" -> element.takeIf { id in audios }
            "removeWebRTCAudio" -> element.takeIf { audios.remove(id) }
            else -> null
        }
        handler?.invoke(event, callbackId, result)
    }

    companion object {
        @JvmField
        val EVENTS = arrayOf("insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo", "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio")
    }
}
