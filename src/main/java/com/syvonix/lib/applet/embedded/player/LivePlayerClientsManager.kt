/*
 * Keeps one live-player embedded client per native view id, read from the JSON under "data", so
 * repeated requests for a view reuse one client.
 */
package com.syvonix.lib.applet.embedded.player

import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePlayerClientsManager {

    private val clientsMap: HashMap<String /*live-player-id*/, LivePlayerEmbeddedClient> by lazy { hashMapOf() }

    fun getOrCreateClient(
        pageCore: PageCore,
        params: Map<String, String>,
        embeddedWidget: IEmbeddedWidget
    ): LivePlayerEmbeddedClient? {
        // A parse failure prints the stack trace and returns null without creating or caching
        // anything.
        val viewParams: ShowNativeViewParams = try {
            gSon.fromJson(params["data"], ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        // On a hit the stored client is returned, and the new pageCore, params and widget are
        // ignored.
        var client = clientsMap[viewParams.nativeViewId]
        if (client != null) {
            return client
        }

        client = LivePlayerEmbeddedClient(pageCore, params, embeddedWidget)
        clientsMap[viewParams.nativeViewId] = client

        return client
    }

}
