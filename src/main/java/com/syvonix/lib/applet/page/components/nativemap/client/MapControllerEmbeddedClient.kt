package com.syvonix.lib.applet.page.components.nativemap.client

import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * The same-layer controller of a map: its surface is kept under the map's controller id.
 */
class MapControllerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : MapEmbeddedClient(pageCore, params, widget) {

    override fun surfaceKey(mapId: String): String = EmbeddedManager.getMapControllerId(mapId)
}
