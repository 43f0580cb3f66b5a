package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.jsbridge.JSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event

/**
 * The bridge of the H5 page that a page's web-view element shows: the page's JS-SDK calls go to
 * the APIs it is given and are answered in that web view (its FinChatJSBridge); what it publishes
 * goes to the service, marked with [viewId], the id of the applet page that holds the element.
 */
class WebViewUtils(
    private val host: Host,
    private val webView: IJSBridgeEventSender,
    val viewId: Int,
    private val apisManager: ApisManager
) : JSBridge {

    override fun getBridgeTag(): String = "WebViewUtils@$viewId"

    override fun invokeSync(event: String?, params: String?): String? = apisManager.invokeSync(Event(event, params))

    override fun invokeAsync(event: String?, params: String?, callbackId: String) {
        apisManager.invokeAsync(Event(event, params, callbackId), this)
    }

    override fun invokeCallback(callbackId: String?, result: String?) {
        webView.executeJavaScript("javascript:${IJSBridgeEventSender.WEB_BRIDGE}.invokeCallbackHandler($callbackId,$result)")
    }

    override fun publishEvent(event: String?, params: String?, viewIds: String?) {
        host.sendToServiceJSBridge(event, params, viewId, null)
    }
}
