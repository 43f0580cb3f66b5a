package com.syvonix.lib.applet.api.ui

import android.view.View
import android.widget.FrameLayout
import com.google.gson.JsonParseException
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cover.view.BaseCoverView
import com.syvonix.lib.applet.cover.view.CoverView
import com.syvonix.lib.applet.cover.view.HostCoverView
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import org.json.JSONObject

/**
 * The service's cover views (a label) and cover images: each is placed, updated and removed by its
 * "viewId" (the cover's tag) in the cover layer of the page the call names ("webviewId", else the
 * current page). An id that layer holds no such cover under is an error.
 */
class CoverViewApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = APIS

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val page = host.targetPage(event, param, callback) ?: return
        val coverParams = try {
            gSon.fromJson(param.toString(), CoverParams::class.java)
        } catch (e: JsonParseException) {
            callback.onFail(apiFail(event, e.message))
            return
        }
        val image = event.endsWith("Image")
        host.activity.runOnUiThread {
            val layer = page.coverLayout as FrameLayout
            val cover = layer.findViewWithTag<View>(coverParams.viewId)
            when {
                event.startsWith("insert") -> if (image) {
                    HostCoverView(host.activity, host, layer, coverParams, page.pageCore, null, null)
                } else {
                    CoverView(host.activity, layer, coverParams, page.pageCore, null)
                }
                !(if (image) cover is HostCoverView else cover is CoverView) -> {
                    callback.onFail(apiFail(event, "no cover ${coverParams.viewId}"))
                    return@runOnUiThread
                }
                event.startsWith("update") -> (cover as BaseCoverView<*>).applyCoverParams(coverParams)
                else -> layer.removeView(cover)
            }
            callback.onSuccess(apiOk(event))
        }
    }

    private companion object {
        val APIS = arrayOf(
            "insertCoverView", "updateCoverView", "removeCoverView",
            "insertCoverImage", "updateCoverImage", "removeCoverImage"
        )
    }
}
