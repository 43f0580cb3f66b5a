package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The page components the service places natively over a page (its canvases, its camera and its live
 * pusher): each call goes to the component layer of the page it names ("webviewId", else the current
 * page), which answers the service's callback itself.
 */
class NativeComponentApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = APIS

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageCore = host.targetPageCore(event, param, callback) ?: return
        val params = param.toString()
        val callbackId = callback.event.callbackId
        host.activity.runOnUiThread {
            when (event) {
                "insertCanvas" -> pageCore.canvasLayout.insertCanvas(params, callbackId)
                "updateCanvas" -> pageCore.canvasLayout.updateCanvas(params, callbackId)
                "removeCanvas" -> pageCore.canvasLayout.removeCanvas(params, callbackId)
                "insertCamera" -> pageCore.inlineCameraView.openCamera(params, callbackId)
                "updateCamera" -> pageCore.inlineCameraView.updateCamera(params, callbackId)
                "removeCamera" -> if (pageCore.inlineCameraView.removeCamera(param.optInt("webviewId"))) {
                    callback.onSuccess(apiOk(event))
                } else {
                    callback.onFail(apiFail(event, "no camera"))
                }
                "showLivePusher" -> pageCore.livePusherContainer.showLivePusher(params, callbackId)
                "updateLivePusher" -> pageCore.livePusherContainer.updateLivePusher(params, callbackId)
                "removeLivePusher" -> pageCore.livePusherContainer.removeLivePusher(params, callbackId)
                "invokeLivePusherTask" -> pageCore.livePusherContainer.invokeLivePusherTask(params, callback)
            }
        }
    }

    private companion object {
        val APIS = arrayOf(
            "insertCanvas", "updateCanvas", "removeCanvas", "insertCamera", "updateCamera", "removeCamera",
            "showLivePusher", "updateLivePusher", "removeLivePusher", "invokeLivePusherTask"
        )
    }
}
