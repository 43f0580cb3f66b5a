/*
 * Connects a same-layer embedded widget to a native live-pusher view. Construction parses the
 * "data" JSON, flags it same-layer, then on the UI thread sends "showLivePusher" to the page web
 * view and fetches the pusher view by native view id. Widget surface callbacks feed a shared
 * surface field, and attaching happens only when a renderer view and a surface are both present,
 * whatever order they arrive in.
 */
package com.syvonix.lib.applet.embedded.player

import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePusherEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    embeddedWidget: IEmbeddedWidget
) :
    EmbeddedClient(pageCore, params, embeddedWidget) {

    private val livePusherContainer by lazy { pageCore.livePusherContainer }
    /**
     * Null when "data" is absent, blank or fails to parse; then no show event is sent and
     * getNativeViewId returns null.
     */
    private var viewParams: ShowNativeViewParams? = null
    private var rendererView: IRendererView? = null
    private var surface: Surface? = null

    init {
        initLivePusher()
    }

    private fun initLivePusher() {
        FLog.d(TAG, "initLivePusher   params=$params ")
        val dataStr = params["data"]
        if (dataStr.isNullOrBlank()) return
        viewParams = try {
            gSon.fromJson(dataStr, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Set before toJson so the show event includes the same-layer flag.
        viewParams?.isSameLayer = true
        embeddedManager.activity.runOnUiThread {
            embeddedManager.dispatchEvent(
                embeddedManager.getPageWebView(),
                "showLivePusher",
                gSon.toJson(viewParams),
                null
            )
            viewParams?.also {
                // Runs right after the dispatch within one UI task. If the view is missing or not
                // an IRendererView, surface updates later become no-ops.
                val live = livePusherContainer.livePusherViews[it.nativeViewId]
                if (live is IRendererView) {
                    rendererView = live
                    updateSurface(false)
                } else {
                    FLog.e(TAG, "live-pusher  view no implement IRendererView .")
                }
            }
        }
    }

    override fun getNativeViewId(): String? {
        return viewParams?.nativeViewId
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        FLog.d(TAG, "onRectChanged  rectWidth=${rect?.width()} ;rectHeight=${rect?.height()}")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        if (surface == null) return
        // Kept on the callback thread, while attaching is posted to the UI thread where
        // rendererView is assigned.
        this.surface = surface
        embeddedManager.activity.runOnUiThread {
            updateSurface(false)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        if (surface == null) return
        embeddedManager.activity.runOnUiThread {
            updateSurface(true)
        }
    }

    /**
     * Returns early unless both the renderer view and a surface exist. On destroy it hands over
     * the stored surface, which is not cleared here.
     */
    private fun updateSurface(destroy: Boolean) {
        val rendererView = rendererView ?: return
        val surface = surface ?: return
        if (destroy) {
            rendererView.destroySurface(surface)
        } else {
            rendererView.setSurface(surface)
        }
    }

    companion object {
        private const val TAG = "LivePusherEmbeddedClient"
    }
}
