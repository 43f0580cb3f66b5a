package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler

/**
 * Loads one network config handler from a class name by reflection and keeps it for every later
 * call.
 */
object NetWorkConfigLoader {

    private var cachedHandler: IAppletNetWorkConfigHandler? = null

    /**
     * Once a handler is cached, cls is ignored. An empty name or failed load caches null, so later
     * calls try again.
     */
    fun loadHandler(cls: String?): IAppletNetWorkConfigHandler? {
        var handler = cachedHandler
        if (handler == null) {
            if (!cls.isNullOrEmpty()) {
                try {
                    handler =
                        Class.forName(cls).newInstance() as IAppletNetWorkConfigHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            cachedHandler = handler
        }
        return handler
    }

}
