package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The page's web-view element, as the page's script places, changes and removes it: each call goes
 * to the page it names ("webviewId", else the current page).
 */
class HTMLWebViewApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf("insertHTMLWebView", "updateHTMLWebView", "removeHTMLWebView")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageCore = host.targetPageCore(event, param, callback) ?: return
        host.activity.runOnUiThread {
            pageCore.onHTMLWebViewEvent(event, param)
            callback.onSuccess(apiOk(event))
        }
    }
}
