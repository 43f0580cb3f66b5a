/*
 * Handles "setWindowSize" by converting the requested width and height with DimensionUtils.toPx
 * against the host activity and passing them to the component host's content-size callback when
 * the host is a ComponentHost.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import org.json.JSONObject

class WindowSizeApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf("setWindowSize")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setWindowSize" -> {
                // A missing "width" or "height" is converted as 0.
                val width = DimensionUtils.toPx(param.optInt("width", 0), host.activity)
                val height = DimensionUtils.toPx(param.optInt("height", 0), host.activity)
                (host as? ComponentHost)?.callback?.onContentSizeChanged(width, height)
                // Success is reported even when the host is not a ComponentHost or has no callback
                // and so no size change is delivered.
                callback.onSuccess(null)
            }
        }
    }

    companion object {
    }
}
