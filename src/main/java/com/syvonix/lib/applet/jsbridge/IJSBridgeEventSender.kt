package com.syvonix.lib.applet.jsbridge

import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

/**
 * Sends events into a JavaScript context: the service's ServiceJSBridge, a page's PageJSBridge or
 * an H5 page's FinChatJSBridge, each through its subscribeHandler(event, params, webViewId).
 */
interface IJSBridgeEventSender {

    fun executeJavaScript(script: String, callback: ValueCallback<String>? = null)

    fun sendToServiceJSBridge(event: String?, params: String?, webViewId: Int? = null, callback: ValueCallback<String>? = null) {
        executeJavaScript(subscribeScript(SERVICE_BRIDGE, event, params, webViewId), callback)
    }

    fun sendToPageJSBridge(event: String?, params: String?, webViewId: Int? = null, callback: ValueCallback<String>? = null) {
        executeJavaScript(subscribeScript(PAGE_BRIDGE, event, params, webViewId), callback)
    }

    fun sendToWebJSBridge(event: String?, params: String?, webViewId: Int? = null, callback: ValueCallback<String>? = null) {
        executeJavaScript(subscribeScript(WEB_BRIDGE, event, params, webViewId), callback)
    }

    /**
     * An event for the service: sent at once from the main thread, otherwise posted to it.
     */
    fun sendEvent(event: String?, params: String?, webViewId: Int? = null, callback: ValueCallback<String>? = null) {
        sendEventImmediate(event, params, webViewId, callback)
    }

    /**
     * Always posted to the main thread, so it runs after what the main thread is doing now.
     */
    fun sendEventDeferred(event: String?, params: String?, webViewId: Int? = null, callback: ValueCallback<String>? = null) {
        MainThreadHandler.post(Runnable { sendToServiceJSBridge(event, params, webViewId, callback) })
    }

    fun sendEventImmediate(event: String?, params: String?, webViewId: Int? = null, callback: ValueCallback<String>? = null) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendToServiceJSBridge(event, params, webViewId, callback)
        } else {
            sendEventDeferred(event, params, webViewId, callback)
        }
    }

    companion object {
        const val SERVICE_BRIDGE = "ServiceJSBridge"
        const val PAGE_BRIDGE = "PageJSBridge"
        const val WEB_BRIDGE = "FinChatJSBridge"

        /**
         * The event is quoted as a JS string; params go in as the JSON text they are (an empty or
         * missing one as {}); a missing webViewId as undefined.
         */
        @JvmStatic
        fun subscribeScript(bridge: String, event: String?, params: String?, webViewId: Int?): String {
            val args = if (params.isNullOrBlank()) "{}" else params
            return "javascript:$bridge.subscribeHandler(${JSONObject.quote(event.orEmpty())},$args,${webViewId ?: "undefined"})"
        }
    }
}
