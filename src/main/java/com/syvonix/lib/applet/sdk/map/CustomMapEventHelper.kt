package com.syvonix.lib.applet.sdk.map

/**
 * Holds the map handler the host app gives the SDK; without one, pages have no native map.
 */
object CustomMapEventHelper {

    @Volatile
    private var handler: CustomMapEventHandler? = null

    @JvmStatic
    fun getEventHandler(): CustomMapEventHandler? = handler

    @JvmStatic
    fun setEventHandler(handler: CustomMapEventHandler?) {
        this.handler = handler
    }
}
