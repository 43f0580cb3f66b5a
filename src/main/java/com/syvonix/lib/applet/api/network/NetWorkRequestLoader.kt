package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler

/**
 * Loads one network request handler from a class name by reflection and keeps it for every later
 * call.
 */
object NetWorkRequestLoader {
    private var cachedHandler: IAppletNetWorkRequestHandler? = null

    /**
     * Once a handler is cached, cls is ignored. An empty name or failed load caches null, so later
     * calls try again.
     */
    fun loadHandler(cls: String?): IAppletNetWorkRequestHandler? {
        var handler = cachedHandler
        if (handler == null) {
            if (!cls.isNullOrEmpty()) {
                try {
                    handler =
                        Class.forName(cls).newInstance() as IAppletNetWorkRequestHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            cachedHandler = handler
        }
        return handler
    }

}
