/*
 * Creates an ILocalInterfaceAppletHandler by reflection and caches it; later calls return that
 * instance whatever className they pass, while a failed load leaves the cache empty so the next
 * call retries.
 */
package com.syvonix.lib.applet.handler

import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler

object AppletHandlerLoader {

    private var cachedHandler: ILocalInterfaceAppletHandler? = null

    fun loadHandler(className: String): ILocalInterfaceAppletHandler? {
        if (cachedHandler == null) {
            try {
                cachedHandler = Class.forName(className).newInstance() as ILocalInterfaceAppletHandler
            } catch (e: Exception) {
                e.printStackTrace()
                cachedHandler = null
            }
        }
        return cachedHandler
    }

}
