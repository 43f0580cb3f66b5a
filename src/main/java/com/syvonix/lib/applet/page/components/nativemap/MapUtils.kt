package com.syvonix.lib.applet.page.components.nativemap

import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper

/**
 * Whether pages can show a native map (and its same-layer controller): only with a map the host
 * app has given.
 */
object MapUtils {

    @JvmStatic
    fun isMapSupported(): Boolean = CustomMapEventHelper.getEventHandler() != null

    @JvmStatic
    fun isMapControllerSupported(): Boolean = isMapSupported()
}
