/*
 * Hosts one web engine inside a FrameLayout and forwards every IWebView call to it. The engine is
 * chosen once, in the constructor's default argument: WebViewFactory builds a TBS-backed view when
 * TbsChecker.canUseTbsWithX5 allows it, and a platform WebKit one otherwise. Because
 * webViewDelegate is a constructor property, it is assigned before the init block runs, so
 * initWebView can attach the engine's view at full size. The companion holds process-wide switches
 * for the data directory suffix and remote debugging, which call the TBS or the platform static
 * method depending on whether the TBS classes load.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 适配TBS_WebView与WebKit_WebView的基类
 */
@SuppressLint("ViewConstructor")
abstract class WebView(
    context: Context,
    finAppConfig: FinAppConfig,
    preferX5: Boolean?,
    private val webViewDelegate: IWebView = WebViewFactory.createWebView(
        context,
        TbsChecker.canUseTbsWithX5(context, finAppConfig.isDisableTbs, preferX5),
        finAppConfig
    )
) : FrameLayout(context), IWebView {

    /**
     * Static settings shared by every instance; they act on the engine class, not on a particular
     * view.
     */
    companion object {

        /**
         * Picks the engine for the suffix: the platform WebView when TBS is disabled or its
         * classes are missing, otherwise TBS, falling back to the platform call if the TBS call
         * throws. The platform method only accepts a suffix before any WebView has been created in
         * the process, so this must run early.
         */
        fun setDataDirectorySuffix(isDisableTbs: Boolean, suffix: String) {
            if (isDisableTbs || !TbsChecker.isTbsAvailable()) {
                android.webkit.WebView.setDataDirectorySuffix(suffix)
            } else {
                try {
                    com.tencent.smtt.sdk.WebView.setDataDirectorySuffix(suffix)
                } catch (e: Exception) {
                    // The TBS failure is logged, then the same suffix is passed to the platform
                    // engine instead.
                    FLog.w("WebView", "setDataDirectorySuffix error", e)
                    android.webkit.WebView.setDataDirectorySuffix(suffix)
                }
            }
        }

        /**
         * Last value passed to setDebuggingEnabled, kept for the whole process; null means no call
         * has been made yet, so the first call always goes through.
         */
        private var setDebuggingEnabled: Boolean? = null

        /**
         * Toggles remote inspection of web content on the TBS engine if its classes load,
         * otherwise on the platform one; unlike setDataDirectorySuffix, it does not consult
         * isDisableTbs.
         */
        fun setDebuggingEnabled(enable: Boolean) {
            // Repeated calls with the same value are skipped: true then true applies once, while
            // true then false applies both.
            if (setDebuggingEnabled == enable) {
                return
            }
            // The value is cached before the engine call, so if that call throws, the cache still
            // holds the new value and a retry with it is skipped.
            setDebuggingEnabled = enable
            if (TbsChecker.isTbsAvailable()) {
                com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(enable)
            } else {
                android.webkit.WebView.setWebContentsDebuggingEnabled(enable)
            }
        }
    }

    /**
     * Runs after webViewDelegate is assigned, so the delegate is ready when its view is attached.
     */
    init {
        initWebView()
        // Debug mode only ever turns debugging on here; a non-debug config leaves the current
        // process-wide setting as it is.
        if (finAppConfig.isDebugMode) {
            setDebuggingEnabled(true)
        }
    }

    /**
     * Attaches the engine's view, obtained through getWebView and so from the delegate, as a child
     * filling this layout in both directions.
     */
    private fun initWebView() {

        addView(
            webView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Bridge objects are registered on the delegate, so scripts see them under interfaceName in
     * whichever engine was chosen.
     */
    override fun addJavascriptInterface(obj: Any, interfaceName: String) =
        webViewDelegate.addJavascriptInterface(obj, interfaceName)

    override fun removeJavascriptInterface(interfaceName: String) =
        webViewDelegate.removeJavascriptInterface(interfaceName)

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? =
        webViewDelegate.getHttpAuthUsernamePassword(host, realm)

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) =
        webViewDelegate.setHttpAuthUsernamePassword(host, realm, username, password)

    /**
     * The id comes from the delegate, not from this FrameLayout's own view id.
     */
    override fun getViewId(): Int = webViewDelegate.viewId

    /**
     * Returned as the platform WebSettings type whichever engine is in use.
     */
    override fun getSettings(): WebSettings = webViewDelegate.settings

    override fun loadUrl(url: String) = webViewDelegate.loadUrl(url)

    override fun loadUrl(url: String, extraHeaders: Map<String, String>) =
        webViewDelegate.loadUrl(url, extraHeaders)

    override fun goBack() = webViewDelegate.goBack()

    override fun canGoBack(): Boolean = webViewDelegate.canGoBack()

    override fun getTitle(): String? = webViewDelegate.title

    override fun destroy() = webViewDelegate.destroy()

    override fun addToInnerView(view: View, width: Int, height: Int) = webViewDelegate.addToInnerView(view, width, height)

    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) =
        webViewDelegate.addToInnerView(view, params)

    override fun clearCache(includeDiskFiles: Boolean) = webViewDelegate.clearCache(includeDiskFiles)

    override fun clearHistory() = webViewDelegate.clearHistory()

    override fun goForward() = webViewDelegate.goForward()

    override fun canGoForward(): Boolean = webViewDelegate.canGoForward()

    override fun canZoomIn(): Boolean = webViewDelegate.canZoomIn()

    override fun canZoomOut(): Boolean = webViewDelegate.canZoomOut()

    override fun clearFormData() = webViewDelegate.clearFormData()

    override fun clearSslPreferences() = webViewDelegate.clearSslPreferences()

    override fun clearView() = webViewDelegate.clearView()

    override fun copyBackForwardList(): WebBackForwardList = webViewDelegate.copyBackForwardList()

    override fun goBackOrForward(steps: Int) = webViewDelegate.goBackOrForward(steps)

    override fun canGoBackOrForward(steps: Int): Boolean = webViewDelegate.canGoBackOrForward(steps)

    /**
     * Returned as Any? rather than as a print adapter type, so callers must cast it and handle
     * null.
     */
    override fun createPrintDocumentAdapter(documentName: String): Any? =
        webViewDelegate.createPrintDocumentAdapter(documentName)

    override fun documentHasImages(response: Message) = webViewDelegate.documentHasImages(response)

    override fun flingScroll(vx: Int, vy: Int) = webViewDelegate.flingScroll(vx, vy)

    override fun freeMemory() = webViewDelegate.freeMemory()

    override fun getCertificate(): SslCertificate? = webViewDelegate.certificate

    override fun getContentHeight(): Int = webViewDelegate.contentHeight

    override fun getFavicon(): Bitmap? = webViewDelegate.favicon

    override fun getInnerView(): View = webViewDelegate.innerView

    override fun getOriginalUrl(): String? = webViewDelegate.originalUrl

    override fun getProgress(): Int = webViewDelegate.progress

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean =
        webViewDelegate.rendererPriorityWaivedWhenNotVisible

    override fun getRendererRequestedPriority(): Int = webViewDelegate.rendererRequestedPriority

    override fun getScale(): Float = webViewDelegate.scale

    override fun getUrl(): String? = webViewDelegate.url

    override fun hitTestResult(): HitTestResult = webViewDelegate.hitTestResult()

    override fun invokeZoomPicker() = webViewDelegate.invokeZoomPicker()

    /**
     * The destroyed flag lives on the delegate and is written only through setDestroyed; destroy()
     * here does not set it.
     */
    override fun isDestroyed(): Boolean = webViewDelegate.isDestroyed

    override fun setDestroyed(destroyed: Boolean) = webViewDelegate.setDestroyed(destroyed)

    override fun isPrivateBrowsingEnabled(): Boolean = webViewDelegate.isPrivateBrowsingEnabled

    /**
     * These two report the engine type chosen at construction; the wrapper itself holds no flag
     * for it.
     */
    override fun isTbsWebView(): Boolean = webViewDelegate.isTbsWebView

    override fun isUseX5Core(): Boolean = webViewDelegate.isUseX5Core

    /**
     * Stored on the delegate and read back by isWebViewShouldBeTouched below.
     */
    override fun setWebViewShouldBeTouched(touched: Boolean) {
        webViewDelegate.isWebViewShouldBeTouched = touched
    }

    override fun isWebViewShouldBeTouched(): Boolean = webViewDelegate.isWebViewShouldBeTouched

    /**
     * All content loading, whether by URL, raw data or POST, goes to the delegate unchanged.
     */
    override fun loadData(data: String, mimeType: String?, encoding: String?) =
        webViewDelegate.loadData(data, mimeType, encoding)

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) = webViewDelegate.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)

    override fun onPause() = webViewDelegate.onPause()

    override fun onResume() = webViewDelegate.onResume()

    override fun overlayHorizontalScrollbar(): Boolean = webViewDelegate.overlayHorizontalScrollbar()

    override fun overlayVerticalScrollbar(): Boolean = webViewDelegate.overlayVerticalScrollbar()

    override fun pageDown(bottom: Boolean): Boolean = webViewDelegate.pageDown(bottom)

    override fun pageUp(top: Boolean): Boolean = webViewDelegate.pageUp(top)

    /**
     * On the platform engine these timer calls are process-wide, not per view, even though they
     * are forwarded like the per-view calls.
     */
    override fun pauseTimers() = webViewDelegate.pauseTimers()

    override fun postUrl(url: String, postData: ByteArray) = webViewDelegate.postUrl(url, postData)

    override fun reload() = webViewDelegate.reload()

    override fun requestFocusNodeHref(hrefMsg: Message?) = webViewDelegate.requestFocusNodeHref(hrefMsg)

    override fun requestImageRef(msg: Message) = webViewDelegate.requestImageRef(msg)

    override fun resumeTimers() = webViewDelegate.resumeTimers()

    override fun restoreState(inState: Bundle): WebBackForwardList? = webViewDelegate.restoreState(inState)

    override fun savePassword(host: String, username: String, password: String) =
        webViewDelegate.savePassword(host, username, password)

    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) =
        webViewDelegate.saveWebArchive(basename, autoname, callback)

    override fun saveState(outState: Bundle): WebBackForwardList? = webViewDelegate.saveState(outState)

    override fun saveWebArchive(filename: String) = webViewDelegate.saveWebArchive(filename)

    /**
     * The certificate is written to the delegate's property; this class keeps no copy.
     */
    override fun setCertificate(certificate: SslCertificate?) {
        webViewDelegate.certificate = certificate
    }

    override fun setDownloadListener(listener: DownloadListener?) = webViewDelegate.setDownloadListener(listener)

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) = webViewDelegate.setHorizontalScrollbarOverlay(overlay)

    override fun setInitialScale(scaleInPercent: Int) = webViewDelegate.setInitialScale(scaleInPercent)

    override fun setMapTrackballToArrowKeys(setMap: Boolean) = webViewDelegate.setMapTrackballToArrowKeys(setMap)

    override fun setNetworkAvailable(networkUp: Boolean) = webViewDelegate.setNetworkAvailable(networkUp)

    /**
     * The scroll listener goes to the delegate, whose scrolling is what getWebScrollX and
     * getWebScrollY report.
     */
    override fun setOnScrollListener(mScrollListener: IWebView.ScrollChangedListener?) =
        webViewDelegate.setOnScrollListener(mScrollListener)

    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) =
        webViewDelegate.setPictureListener(listener)

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) =
        webViewDelegate.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)

    override fun setScrollBarEnabled(isHorizontalScrollBarEnabled: Boolean, isVerticalScrollBarEnabled: Boolean) =
        webViewDelegate.setScrollBarEnabled(isHorizontalScrollBarEnabled, isVerticalScrollBarEnabled)

    override fun setScrollBarStyle(style: Int) = webViewDelegate.setScrollBarStyle(style)

    override fun setVerticalScrollbarOverlay(overlay: Boolean) = webViewDelegate.setVerticalScrollbarOverlay(overlay)

    override fun stopLoading() = webViewDelegate.stopLoading()

    override fun zoomIn(): Boolean = webViewDelegate.zoomIn()

    override fun zoomOut(): Boolean = webViewDelegate.zoomOut()

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) =
        webViewDelegate.executeJavaScript(script, callback)

    override fun getVisibleTitleHeight(): Int = webViewDelegate.visibleTitleHeight

    override fun capturePicture(): Picture? = webViewDelegate.capturePicture()

    /**
     * Clients are stored on the delegate and read back by getWebViewClient and getWebChromeClient;
     * null is accepted and stored as is.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        webViewDelegate.webViewClient = client
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        webViewDelegate.webChromeClient = client
    }

    /**
     * The three JS bridge senders differ only in their target; all take a nullable event, params,
     * callbackId and callback and hand them to the delegate untouched.
     */
    override fun sendToWebJSBridge(event: String?, params: String?, callbackId: Int?, callback: ValueCallback<String>?) =
        webViewDelegate.sendToWebJSBridge(event, params, callbackId, callback)

    override fun sendToPageJSBridge(event: String?, params: String?, callbackId: Int?, callback: ValueCallback<String>?) =
        webViewDelegate.sendToPageJSBridge(event, params, callbackId, callback)

    override fun sendToServiceJSBridge(
        event: String?,
        params: String?,
        callbackId: Int?,
        callback: ValueCallback<String>?
    ) =
        webViewDelegate.sendToServiceJSBridge(event, params, callbackId, callback)

    override fun getWebViewClient(): WebViewClient? = webViewDelegate.webViewClient

    override fun getWebChromeClient(): WebChromeClient? = webViewDelegate.webChromeClient

    /**
     * Returns the engine's own view, the same one attached as this layout's child in initWebView.
     */
    override fun getWebView(): View = webViewDelegate.webView

    /**
     * Scroll offsets are read from the delegate, not from this FrameLayout, whose own scrollX and
     * scrollY are not used here.
     */
    override fun getWebScrollX(): Int = webViewDelegate.webScrollX

    override fun getWebScrollY(): Int = webViewDelegate.webScrollY
}
