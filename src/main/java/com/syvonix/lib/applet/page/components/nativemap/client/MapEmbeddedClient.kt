package com.syvonix.lib.applet.page.components.nativemap.client

import android.view.Surface
import com.syvonix.lib.applet.embedded.EmbeddedClient
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

/**
 * A same-layer map element: its surface is kept by the page's EmbeddedManager under the map's id
 * (from the element's data), where the host's map asks for it, while the surface lives.
 */
open class MapEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedClient(pageCore, params, widget) {

    protected val mapId: String? by lazy {
        runCatching { JSONObject(params["data"].orEmpty()).optString("mapId") }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    protected open fun surfaceKey(mapId: String): String = mapId

    override fun getNativeViewId(): String? = mapId

    override fun onSurfaceCreated(surface: Surface?) {
        mapId?.let { embeddedManager.setSurface(surfaceKey(it), surface) }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        mapId?.let { embeddedManager.setSurface(surfaceKey(it), null) }
    }
}
