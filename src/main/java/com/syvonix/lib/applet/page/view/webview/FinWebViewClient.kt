package com.syvonix.lib.applet.page.view.webview

import android.graphics.Bitmap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient

/**
 * Serves the applet's finfile:// resources from its folders; everything else goes to the given
 * client (or to the engine when there is none).
 */
open class FinWebViewClient(private val host: Host, private val client: WebViewClient?) : WebViewClient() {

    override fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? {
        return FinFileResourceUtil.getFinFileResource(host, url)
            ?: client?.shouldInterceptRequest(webView, url)
    }

    override fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?) {
        client?.onPageStarted(webView, url, favicon)
    }

    override fun onPageFinished(webView: IWebView, url: String?) {
        client?.onPageFinished(webView, url)
    }

    override fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean {
        return client?.shouldOverrideUrlLoading(webView, url) ?: false
    }
}
