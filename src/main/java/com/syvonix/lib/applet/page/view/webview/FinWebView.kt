package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.TbsChecker
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.webview.WebViewFactory

/**
 * The SDK's WebView: the engine (X5 where allowed and not disabled for the applet, else the system
 * WebView) set up for local applet files and JavaScript, and the bridge object the applet's
 * scripts call.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
open class FinWebView(
    context: Context,
    finAppConfig: FinAppConfig,
    preferX5: Boolean?,
    disableTbs: Boolean?
) : WebView(
    context,
    finAppConfig,
    preferX5,
    WebViewFactory.createWebView(
        context,
        TbsChecker.canUseTbsWithX5(context, disableTbs ?: finAppConfig.isDisableTbs, preferX5),
        finAppConfig
    )
) {

    init {
        @Suppress("DEPRECATION")
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            mediaPlaybackRequiresUserGesture = false
            textZoom = 100
        }
    }

    /**
     * The name this view goes by in the log.
     */
    open fun tag(): String = "FinWebView"

    /**
     * Hands the script's invokeHandler, publishHandler, webInvokeHandler and webPublishHandler
     * calls to the bridge, through the object named [JS_INTERFACE].
     */
    @SuppressLint("JavascriptInterface")
    fun setJSBridge(host: Host?, bridge: IJSBridge) {
        addJavascriptInterface(JSBridgeInvoker(host, bridge), JS_INTERFACE)
    }

    companion object {
        /**
         * The window object through which the applet's scripts reach the SDK.
         */
        const val JS_INTERFACE = "FinJSCore"
    }
}
