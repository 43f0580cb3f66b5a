package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender

/**
 * What holds the service's script context: its own events go to the service script, a page's
 * events to the page WebView with that view id.
 */
interface JSBridgeHost : IJSBridgeEventSender {

    /**
     * The page WebView with this view id, or null when there is none.
     */
    fun findPageWebView(webViewId: Int?): IJSBridgeEventSender?

    override fun sendToPageJSBridge(event: String?, params: String?, webViewId: Int?, callback: ValueCallback<String>?) {
        val page = findPageWebView(webViewId)
        if (page == null) {
            callback?.onReceiveValue(null)
        } else {
            page.sendToPageJSBridge(event, params, webViewId, callback)
        }
    }
}
