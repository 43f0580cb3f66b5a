/*
 * Wraps an X5 (com.tencent.smtt.sdk) WebView behind IWebView, so callers use android.webkit and
 * package-level types while the X5 engine renders. The X5 view is built lazily inside
 * createWithConfigurationRestore on the first read of tbsWebView. Most methods here delegate to
 * that view, so their first call creates it. setWebViewClient and setWebChromeClient wrap the
 * given clients in X5 subclasses. Those subclasses convert each X5 argument to the matching
 * android.webkit or package type and hand the client this wrapper, not the X5 view. The private
 * adapters in the companion object do the same for single callbacks. A destroyed flag, changed
 * only through setDestroyed, guards executeJavaScript, which also moves the call to the main
 * thread when needed.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebStorage
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Beyond the lazily built view, the instance keeps only plain flags and the caller's own client
 * objects. The client fields exist so the getters can hand back what was passed in, not the X5
 * wrappers installed on the view.
 */
class TbsWebView(context: Context) : IWebView {
    /**
     * lazy runs in Kotlin's default synchronized mode, so the view is created once even if two
     * threads read tbsWebView first at the same moment. Creation runs on whichever thread reads it
     * first, using the constructor's context.
     */
    private val webViewLazy = lazy {
        context.createWithConfigurationRestore {
            // Forwards scroll changes of the X5 view to the registered listener
            object : com.tencent.smtt.sdk.WebView(context) {
                /**
                 * The subclass exists only to report scrolling; everything else is the stock X5
                 * view.
                 */
                override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
                    super.onScrollChanged(left, top, oldLeft, oldTop)
                    // scrollListener is read at each scroll, so a listener set or cleared later
                    // through setOnScrollListener works at once without rebuilding the view. When
                    // it is null, the event stops after the superclass has handled it.
                    scrollListener?.onScrollChanged(left, top, oldLeft, oldTop)
                }
            }
        }
    }
    /**
     * Each read goes through webViewLazy.value, so any method that touches this property may be
     * the one that builds the view.
     */
    private val tbsWebView: com.tencent.smtt.sdk.WebView
        get() = webViewLazy.value
    /**
     * Only setDestroyed changes this flag; destroy() below leaves it as it was. executeJavaScript
     * reads it before running and again inside its posted task.
     */
    private var destroyed: Boolean = false
    private var scrollListener: IWebView.ScrollChangedListener? = null
    /**
     * Stored and returned only; nothing in this class acts on the value.
     */
    private var webViewShouldBeTouched = false
    /**
     * These hold the caller's objects as passed; the X5 view holds anonymous wrappers around them
     * that no getter returns.
     */
    private var webViewClient: WebViewClient? = null
    private var webChromeClient: WebChromeClient? = null

    /**
     * Returns the X5 wrapper object itself, which is a different view from the one getInnerView
     * returns.
     */
    override fun getWebView(): View = tbsWebView

    /**
     * A non-null X5 extension is taken to mean the X5 core is in use; setScrollBarEnabled skips
     * its extension calls in the null case.
     */
    override fun isUseX5Core(): Boolean = tbsWebView.x5WebViewExtension != null

    override fun getWebViewClient(): WebViewClient? {
        return webViewClient
    }

    override fun getWebChromeClient(): WebChromeClient? {
        return webChromeClient
    }

    /**
     * Conversion runs through WebViewAdapters on every call, with the view passed alongside the X5
     * settings. Whether two calls give the same object depends on that converter.
     */
    override fun getSettings(): WebSettings {
        val settings = tbsWebView.settings
        return WebViewAdapters.toAndroidSettings(settings, tbsWebView)
    }

    override fun freeMemory() {
        tbsWebView.freeMemory()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return tbsWebView.isPrivateBrowsingEnabled
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return tbsWebView.canGoBackOrForward(steps)
    }

    /**
     * Reads the flag only; the X5 view is not touched, so this does not trigger lazy creation.
     */
    override fun isWebViewShouldBeTouched(): Boolean = webViewShouldBeTouched

    override fun clearHistory() {
        tbsWebView.clearHistory()
    }

    override fun requestFocusNodeHref(message: Message?) {
        tbsWebView.requestFocusNodeHref(message)
    }

    override fun getOriginalUrl(): String? {
        return tbsWebView.originalUrl
    }

    override fun canGoForward(): Boolean {
        return tbsWebView.canGoForward()
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        tbsWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun setWebViewShouldBeTouched(touched: Boolean) {
        webViewShouldBeTouched = touched
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        tbsWebView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return tbsWebView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return tbsWebView.pageUp(top)
    }

    /**
     * The X5 result passes through uncast as Any?, so callers must cast it themselves.
     */
    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return tbsWebView.createPrintDocumentAdapter(documentName)
    }

    override fun loadUrl(url: String) {
        tbsWebView.loadUrl(url)
    }

    override fun loadUrl(url: String, extraHeaders: Map<String, String>) {
        tbsWebView.loadUrl(url, extraHeaders)
    }

    override fun getCertificate(): SslCertificate? {
        return tbsWebView.certificate
    }

    override fun setCertificate(certificate: SslCertificate?) {
        tbsWebView.setCertificate(certificate)
    }

    override fun getContentHeight(): Int {
        return tbsWebView.contentHeight
    }

    override fun getUrl(): String? {
        return tbsWebView.url
    }

    /**
     * Throws ClassCastException if getInnerView's view is not a ViewGroup. The child goes into the
     * inner view, not into the X5 wrapper from getWebView.
     */
    override fun addToInnerView(view: View, width: Int, height: Int) {
        (this.getInnerView() as ViewGroup).addView(view, width, height)
    }

    /**
     * Same cast and target as the width/height overload; params go to addView as given.
     */
    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        (this.getInnerView() as ViewGroup).addView(view, params)
    }

    override fun onResume() {
        tbsWebView.onResume()
    }

    override fun flingScroll(velocityX: Int, velocityY: Int) {
        tbsWebView.flingScroll(velocityX, velocityY)
    }

    override fun onPause() {
        tbsWebView.onPause()
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return tbsWebView.getHttpAuthUsernamePassword(host, realm)
    }

    override fun getFavicon(): Bitmap? {
        return tbsWebView.favicon
    }

    override fun clearSslPreferences() {
        tbsWebView.clearSslPreferences()
    }

    override fun setInitialScale(scaleInPercent: Int) {
        tbsWebView.setInitialScale(scaleInPercent)
    }

    override fun stopLoading() {
        tbsWebView.stopLoading()
    }

    override fun reload() {
        tbsWebView.reload()
    }

    override fun zoomIn(): Boolean {
        return tbsWebView.zoomIn()
    }

    override fun postUrl(url: String, postData: ByteArray) {
        tbsWebView.postUrl(url, postData)
    }

    /**
     * Only tells the X5 view to destroy itself. The destroyed flag stays unchanged until
     * setDestroyed(true), and webViewLazy keeps its value, so later delegated calls reach the same
     * X5 object.
     */
    override fun destroy() {
        tbsWebView.destroy()
    }

    override fun goForward() {
        tbsWebView.goForward()
    }

    override fun pauseTimers() {
        tbsWebView.pauseTimers()
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        tbsWebView.setNetworkAvailable(networkUp)
    }

    override fun canZoomOut(): Boolean {
        return tbsWebView.canZoomOut()
    }

    override fun getProgress(): Int {
        return tbsWebView.progress
    }

    override fun documentHasImages(response: Message) {
        tbsWebView.documentHasImages(response)
    }

    override fun capturePicture(): Picture? {
        return tbsWebView.capturePicture()
    }

    override fun goBackOrForward(steps: Int) {
        tbsWebView.goBackOrForward(steps)
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return tbsWebView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return tbsWebView.overlayVerticalScrollbar()
    }

    override fun resumeTimers() {
        tbsWebView.resumeTimers()
    }

    override fun invokeZoomPicker() {
        tbsWebView.invokeZoomPicker()
    }

    override fun clearFormData() {
        tbsWebView.clearFormData()
    }

    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        tbsWebView.addJavascriptInterface(obj, interfaceName)
    }

    override fun removeJavascriptInterface(interfaceName: String) {
        tbsWebView.removeJavascriptInterface(interfaceName)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        tbsWebView.setMapTrackballToArrowKeys(setMap)
    }

    override fun savePassword(host: String, username: String, password: String) {
        tbsWebView.savePassword(host, username, password)
    }

    override fun canGoBack(): Boolean {
        return tbsWebView.canGoBack()
    }

    /**
     * An adapter is installed even for a null listener; in that case it drops every download
     * event.
     */
    override fun setDownloadListener(listener: DownloadListener?) {
        tbsWebView.setDownloadListener(DownloadListenerAdapter(listener))
    }

    override fun getWebScrollX(): Int {
        return tbsWebView.webScrollX
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        tbsWebView.loadData(data, mimeType, encoding)
    }

    override fun requestImageRef(message: Message) {
        tbsWebView.requestImageRef(message)
    }

    override fun getScale(): Float {
        return tbsWebView.scale
    }

    override fun getWebScrollY(): Int {
        return tbsWebView.webScrollY
    }

    /**
     * Runs the script on the main thread, either now or through a post. The optional callback gets
     * the string result from X5.
     */
    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        // The first check drops the script at once when the wrapper is marked destroyed and logs
        // the script text.
        if (isDestroyed()) {
            FLog.w("TbsWebView", "executeJavaScript return, webView destroyed, script=$script")
            return
        }
        // Comparing loopers tells main from other threads. Looper.myLooper() is null on a thread
        // without a looper, and null never equals the main looper, so such threads take the post
        // branch.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            tbsWebView.evaluateJavascript(script, EvaluateJavascriptCallback(callback))
        } else {
            // Off the main thread the method returns right away; the script and its callback run
            // later, in order with other main-thread work.
            MainThreadHandler.get().post {
                // Checked again inside the post, because setDestroyed(true) may run between
                // posting and running.
                if (isDestroyed()) {
                    FLog.w("TbsWebView", "executeJavaScript return, webView destroyed, script=$script")
                    return@post
                }
                // Forwards the result to the optional callback, as EvaluateJavascriptCallback does
                // on the main-thread path. A null callback ignores the value.
                tbsWebView.evaluateJavascript(script, object : com.tencent.smtt.sdk.ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {
                        callback?.onReceiveValue(value)
                    }
                })
            }
        }
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        tbsWebView.clearCache(includeDiskFiles)
    }

    /**
     * X5 restores into its own view, and the list it returns, possibly null, is handed to
     * WebViewAdapters for conversion.
     */
    override fun restoreState(inState: Bundle): WebBackForwardList? {
        val list = tbsWebView.restoreState(inState)
        return WebViewAdapters.toAndroidBackForwardList(list)
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        tbsWebView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    /**
     * Builds this package's HitTestResult from the type and extra X5 reports at the moment of the
     * call.
     */
    override fun hitTestResult(): HitTestResult {
        val hitTestResult = tbsWebView.hitTestResult
        return HitTestResult(hitTestResult.type, hitTestResult.extra)
    }

    override fun copyBackForwardList(): WebBackForwardList {
        val list = tbsWebView.copyBackForwardList()
        return WebViewAdapters.toAndroidBackForwardList(list)
    }

    /**
     * Both addToInnerView overloads attach children to this view.
     */
    override fun getInnerView(): View {
        return tbsWebView.getView()
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setVerticalScrollbarOverlay(overlay)
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    /**
     * Takes effect immediately, since the X5 subclass reads the field at each scroll.
     */
    override fun setOnScrollListener(listener: IWebView.ScrollChangedListener?) {
        scrollListener = listener
    }

    override fun clearView() {
        tbsWebView.clearView()
    }

    override fun getVisibleTitleHeight(): Int {
        return tbsWebView.visibleTitleHeight
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return tbsWebView.rendererPriorityWaivedWhenNotVisible
    }

    override fun canZoomIn(): Boolean {
        return tbsWebView.canZoomIn()
    }

    /**
     * The plain View flags on the wrapper are always set. With the extension present, the same
     * flags also go to it, and both track drawables are set to null. For example,
     * setScrollBarEnabled(false, true) hides the horizontal bar and keeps the vertical one on both
     * the wrapper and the extension.
     */
    override fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        val webView = getWebView()
        webView.isHorizontalScrollBarEnabled = horizontal
        webView.isVerticalScrollBarEnabled = vertical
        val ix5WebViewExtension = tbsWebView.x5WebViewExtension
        // With no extension, the method logs and stops after the wrapper's flags.
        if (null == tbsWebView.x5WebViewExtension) {
            FLog.d("TbsWebView", "setScrollBarEnabled ix5WebViewExtension is null")
            return
        }
        ix5WebViewExtension.setHorizontalScrollBarEnabled(horizontal)
        ix5WebViewExtension.setVerticalScrollBarEnabled(vertical)
        ix5WebViewExtension.setHorizontalTrackDrawable(null)
        ix5WebViewExtension.setVerticalTrackDrawable(null)
    }

    override fun getRendererRequestedPriority(): Int {
        return tbsWebView.rendererRequestedPriority
    }

    override fun getTitle(): String? {
        return tbsWebView.title
    }

    /**
     * An adapter is installed even for a null listener, which then just drops picture events.
     */
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        tbsWebView.setPictureListener(PictureListenerAdapter(listener))
    }

    override fun saveWebArchive(filename: String) {
        tbsWebView.saveWebArchive(filename)
    }

    override fun setScrollBarStyle(style: Int) {
        tbsWebView.scrollBarStyle = style
    }

    /**
     * The field keeps the caller's client. A null client is passed to X5 as null, which replaces
     * any earlier wrapper.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        webChromeClient = client
        tbsWebView.setWebChromeClient(client?.let {
            // thiz is this TbsWebView. Each callback passes it to the client in place of X5's view
            // argument, which is ignored.
            val thiz = this
            // Each override converts the X5 arguments, calls the client once and hands the
            // client's return value straight back to X5.
            object : com.tencent.smtt.sdk.WebChromeClient() {
                /**
                 * QuotaUpdaterAdapter lets the client's updateQuota reach X5's updater.
                 */
                override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long, totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
                    it.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota,
                            QuotaUpdaterAdapter(quotaUpdater))
                }

                /**
                 * WebViewAdapters converts the JsResult so the client's confirm or cancel acts on
                 * X5's result. The boolean from the client goes back unchanged.
                 */
                override fun onJsAlert(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?, result: com.tencent.smtt.export.external.interfaces.JsResult): Boolean {
                    return it.onJsAlert(thiz, url, message, WebViewAdapters.toAndroidJsResult(result))
                }

                override fun onJsConfirm(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?, result: com.tencent.smtt.export.external.interfaces.JsResult): Boolean {
                    return it.onJsConfirm(thiz, url, message, WebViewAdapters.toAndroidJsResult(result))
                }

                /**
                 * The android FileChooserParams is an anonymous subclass whose getters read X5's
                 * params at each call. The chosen URIs go back through FileChooserCallbackAdapter.
                 */
                override fun onShowFileChooser(view: com.tencent.smtt.sdk.WebView?, filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>, fileChooserParams: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams) = it.onShowFileChooser(thiz, FileChooserCallbackAdapter(filePathCallback),
                        object : android.webkit.WebChromeClient.FileChooserParams() {
                            override fun createIntent(): Intent {
                                return fileChooserParams.createIntent()
                            }

                            override fun getAcceptTypes(): Array<String> {
                                return fileChooserParams.acceptTypes
                            }

                            override fun getFilenameHint(): String? {
                                return fileChooserParams.filenameHint
                            }

                            override fun getMode(): Int {
                                return fileChooserParams.mode
                            }

                            override fun getTitle(): CharSequence? {
                                return fileChooserParams.title
                            }

                            override fun isCaptureEnabled(): Boolean {
                                return fileChooserParams.isCaptureEnabled
                            }
                        })

                /**
                 * Icon and title events forward with thiz as the view.
                 */
                override fun onReceivedTouchIconUrl(view: com.tencent.smtt.sdk.WebView?, url: String, precomposed: Boolean) {
                    it.onReceivedTouchIconUrl(thiz, url, precomposed)
                }

                override fun onReceivedIcon(view: com.tencent.smtt.sdk.WebView?, icon: Bitmap) {
                    it.onReceivedIcon(thiz, icon)
                }

                /**
                 * The android PermissionRequest wrapper forwards grant and deny to X5's request
                 * and reads origin and resources from it. The same shape is rebuilt in
                 * onPermissionRequest.
                 */
                override fun onPermissionRequestCanceled(request: com.tencent.smtt.export.external.interfaces.PermissionRequest) {
                    it.onPermissionRequestCanceled(object : PermissionRequest() {
                        override fun getOrigin(): Uri {
                            return request.origin
                        }

                        override fun grant(resources: Array<String>?) {
                            request.grant(resources)
                        }

                        override fun deny() {
                            request.deny()
                        }

                        override fun getResources(): Array<String> {
                            return request.resources
                        }
                    })
                }

                /**
                 * This is the single-Uri chooser form; the chosen Uri goes back through
                 * UploadCallbackAdapter.
                 */
                override fun openFileChooser(uploadFile: com.tencent.smtt.sdk.ValueCallback<Uri>, acceptType: String, capture: String) {
                    it.openFileChooser(UploadCallbackAdapter(uploadFile), acceptType, capture)
                }

                /**
                 * Uses the same JsResult conversion as onJsAlert and onJsConfirm.
                 */
                override fun onJsBeforeUnload(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?, result: com.tencent.smtt.export.external.interfaces.JsResult): Boolean {
                    return it.onJsBeforeUnload(thiz, url, message, WebViewAdapters.toAndroidJsResult(result))
                }

                /**
                 * Visited URLs the client supplies pass straight to X5's callback.
                 */
                override fun getVisitedHistory(callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>) {
                    it.getVisitedHistory(VisitedHistoryCallback(callback))
                }

                /**
                 * Returns the client's bitmap as is, null included; getVideoLoadingProgressView
                 * works the same way.
                 */
                override fun getDefaultVideoPoster(): Bitmap? = it.getDefaultVideoPoster()

                override fun getVideoLoadingProgressView(): View? = it.getVideoLoadingProgressView()

                /**
                 * Progress is forwarded unchanged, with thiz as the view.
                 */
                override fun onProgressChanged(view: com.tencent.smtt.sdk.WebView?, newProgress: Int) {
                    it.onProgressChanged(thiz, newProgress)
                }

                /**
                 * GeolocationPermissionsCallbackAdapter carries the client's allow and retain
                 * answers back to X5's callback.
                 */
                override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissionsCallback) {
                    it.onGeolocationPermissionsShowPrompt(origin, GeolocationPermissionsCallbackAdapter(callback))
                }

                override fun onCloseWindow(view: com.tencent.smtt.sdk.WebView?) {
                    it.onCloseWindow(thiz)
                }

                override fun onReceivedTitle(view: com.tencent.smtt.sdk.WebView?, title: String) {
                    it.onReceivedTitle(thiz, title)
                }

                override fun onRequestFocus(view: com.tencent.smtt.sdk.WebView?) {
                    it.onRequestFocus(thiz)
                }

                /**
                 * resultMsg passes to the client untouched, and its boolean returns to X5.
                 */
                override fun onCreateWindow(view: com.tencent.smtt.sdk.WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    return it.onCreateWindow(thiz, isDialog, isUserGesture, resultMsg)
                }

                /**
                 * This builds the same wrapper as onPermissionRequestCanceled, this time for a new
                 * request.
                 */
                override fun onPermissionRequest(request: com.tencent.smtt.export.external.interfaces.PermissionRequest) {
                    it.onPermissionRequest(object : PermissionRequest() {
                        override fun getOrigin(): Uri {
                            return request.origin
                        }

                        override fun grant(resources: Array<String>?) {
                            request.grant(resources)
                        }

                        override fun deny() {
                            request.deny()
                        }

                        override fun getResources(): Array<String> {
                            return request.resources
                        }
                    })
                }

                /**
                 * The prompt result is converted through WebViewAdapters' prompt variant, so the
                 * client's text answer reaches X5.
                 */
                override fun onJsPrompt(view: com.tencent.smtt.sdk.WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
                    return it.onJsPrompt(thiz, url, message, defaultValue, WebViewAdapters.toAndroidJsPromptResult(result))
                }

                override fun onHideCustomView() {
                    it.onHideCustomView()
                }

                override fun onGeolocationPermissionsHidePrompt() {
                    it.onGeolocationPermissionsHidePrompt()
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    // A missing level ends in NoWhenBranchMatchedException
                    val messageLevel = when (consoleMessage.messageLevel()) {
                        ConsoleMessage.MessageLevel.DEBUG -> android.webkit.ConsoleMessage.MessageLevel.DEBUG
                        ConsoleMessage.MessageLevel.ERROR -> android.webkit.ConsoleMessage.MessageLevel.ERROR
                        ConsoleMessage.MessageLevel.LOG -> android.webkit.ConsoleMessage.MessageLevel.LOG
                        ConsoleMessage.MessageLevel.TIP -> android.webkit.ConsoleMessage.MessageLevel.TIP
                        ConsoleMessage.MessageLevel.WARNING -> android.webkit.ConsoleMessage.MessageLevel.WARNING
                    }
                    return it.onConsoleMessage(android.webkit.ConsoleMessage(consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber(), messageLevel))
                }

                /**
                 * The client's answer is returned to X5 unchanged.
                 */
                override fun onJsTimeout() = it.onJsTimeout()

                /**
                 * The two onShowCustomView forms use different adapter classes, but both end in
                 * X5's onCustomViewHidden.
                 */
                override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
                    it.onShowCustomView(view, CustomViewCallbackAdapter(callback))
                }

                /**
                 * requestedOrientation is passed to the client unchanged.
                 */
                override fun onShowCustomView(view: View, requestedOrientation: Int, callback: IX5WebChromeClient.CustomViewCallback) {
                    it.onShowCustomView(view, requestedOrientation, CustomViewCallbackWithIdAdapter(callback))
                }

            }
        })
    }

    /**
     * A null client clears X5's client and the stored field. Otherwise X5 gets a wrapper that
     * captures client directly, so the field serves only getWebViewClient.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        if (client == null) {
            tbsWebView.setWebViewClient(null)
            webViewClient = client
            return
        }
        // Every override ignores X5's view argument and passes this@TbsWebView instead.
        tbsWebView.setWebViewClient(object : com.tencent.smtt.sdk.WebViewClient() {
            override fun onReceivedLoginRequest(view: com.tencent.smtt.sdk.WebView?, realm: String?, account: String?, args: String?) {
                client.onReceivedLoginRequest(this@TbsWebView, realm, account, args)
            }

            override fun onTooManyRedirects(view: com.tencent.smtt.sdk.WebView?, cancelMsg: Message?, continueMsg: Message?) {
                client.onTooManyRedirects(this@TbsWebView, cancelMsg, continueMsg)
            }

            // Only the primary error code, the certificate and the URL go into the android
            // SslError. SslErrorHandlerAdapter accepts a null X5 handler.
            override fun onReceivedSslError(view: com.tencent.smtt.sdk.WebView?, handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler?, error: SslError) {
                client.onReceivedSslError(this@TbsWebView, SslErrorHandlerAdapter(handler),
                        android.net.http.SslError(error.primaryError, error.certificate, error.url))
            }

            override fun doUpdateVisitedHistory(view: com.tencent.smtt.sdk.WebView?, url: String?, isReload: Boolean) {
                client.doUpdateVisitedHistory(this@TbsWebView, url, isReload)
            }

            override fun onPageStarted(view: com.tencent.smtt.sdk.WebView?, url: String?, favicon: Bitmap?) {
                client.onPageStarted(this@TbsWebView, url, favicon)
            }

            override fun onFormResubmission(view: com.tencent.smtt.sdk.WebView?, dontResend: Message, resend: Message?) {
                client.onFormResubmission(this@TbsWebView, dontResend, resend)
            }

            // With a null X5 handler, useHttpAuthUsernamePassword returns false and cancel and
            // proceed do nothing.
            override fun onReceivedHttpAuthRequest(view: com.tencent.smtt.sdk.WebView?, handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?, host: String?, realm: String?) {
                client.onReceivedHttpAuthRequest(this@TbsWebView,
                        object : com.syvonix.lib.applet.webview.HttpAuthHandler {
                            override fun useHttpAuthUsernamePassword() = handler?.useHttpAuthUsernamePassword() ?: false

                            override fun cancel() {
                                handler?.cancel()
                            }

                            override fun proceed(username: String, password: String) {
                                handler?.proceed(username, password)
                            }
                        }, host, realm)
            }

            // A null client response is returned as null to X5. A non-null one is converted by
            // WebViewAdapters into an X5 WebResourceResponse.
            override fun shouldInterceptRequest(view: com.tencent.smtt.sdk.WebView?, url: String?): WebResourceResponse? {
                val response = client.shouldInterceptRequest(this@TbsWebView, url)
                return if (response != null) WebViewAdapters.toTbsResponse(response) else null
            }

            override fun onUnhandledKeyEvent(view: com.tencent.smtt.sdk.WebView?, event: KeyEvent?) {
                client.onUnhandledKeyEvent(this@TbsWebView, event)
            }

            override fun onLoadResource(view: com.tencent.smtt.sdk.WebView?, url: String?) {
                client.onLoadResource(this@TbsWebView, url)
            }

            // The client's boolean goes back to X5 as the answer.
            override fun shouldOverrideKeyEvent(view: com.tencent.smtt.sdk.WebView?, event: KeyEvent?) = client.shouldOverrideKeyEvent(this@TbsWebView, event)

            // This error form is keyed by code, description and failing URL. The request form
            // below wraps the X5 error so that a null error still gives a code.
            override fun onReceivedError(view: com.tencent.smtt.sdk.WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                client.onReceivedError(this@TbsWebView, errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: com.tencent.smtt.sdk.WebView?, url: String?) {
                client.onPageFinished(this@TbsWebView, url)
            }

            // This is the string-URL form. The request form below converts X5's request through
            // WebViewAdapters first.
            override fun shouldOverrideUrlLoading(view: com.tencent.smtt.sdk.WebView?, url: String?) = client.shouldOverrideUrlLoading(this@TbsWebView, url)

            override fun onReceivedError(view: com.tencent.smtt.sdk.WebView?, request: WebResourceRequest, error: com.tencent.smtt.export.external.interfaces.WebResourceError?) {
                client.onReceivedError(this@TbsWebView, WebViewAdapters.toAndroidRequest(request),
                        WebResourceErrorAdapter(error))
            }

            override fun shouldOverrideUrlLoading(view: com.tencent.smtt.sdk.WebView?, request: WebResourceRequest) = client.shouldOverrideUrlLoading(this@TbsWebView, WebViewAdapters.toAndroidRequest(request))

            // Same null-or-convert handling as the URL form, but with the converted request.
            override fun shouldInterceptRequest(view: com.tencent.smtt.sdk.WebView?, request: WebResourceRequest): WebResourceResponse? {
                val response = client.shouldInterceptRequest(this@TbsWebView, WebViewAdapters.toAndroidRequest(request))
                return if (response != null) WebViewAdapters.toTbsResponse(response) else null
            }

            // This third form also passes X5's extra Bundle to the client as is.
            override fun shouldInterceptRequest(view: com.tencent.smtt.sdk.WebView?, request: WebResourceRequest, bundle: Bundle?): WebResourceResponse? {
                val response = client.shouldInterceptRequest(this@TbsWebView, WebViewAdapters.toAndroidRequest(request), bundle)
                return if (response != null) WebViewAdapters.toTbsResponse(response) else null
            }

            // The anonymous ClientCertRequest reads host, port, key types and principals from X5's
            // request on each call. Its proceed, ignore and cancel act on that request.
            override fun onReceivedClientCertRequest(view: com.tencent.smtt.sdk.WebView?, request: com.tencent.smtt.export.external.interfaces.ClientCertRequest) {
                client.onReceivedClientCertRequest(this@TbsWebView, object : ClientCertRequest() {
                    override fun cancel() {
                        request.cancel()
                    }

                    override fun getHost(): String {
                        return request.host
                    }

                    override fun getKeyTypes(): Array<String>? {
                        return request.keyTypes
                    }

                    override fun getPort(): Int {
                        return request.port
                    }

                    override fun getPrincipals(): Array<Principal>? {
                        return request.principals
                    }

                    override fun ignore() {
                        request.ignore()
                    }

                    override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {
                        request.proceed(privateKey, chain)
                    }
                })
            }

            // Exceptions from converting the request or response, or thrown by the client, are
            // printed and swallowed here. Of all the callbacks in this class, only this one has
            // the guard.
            override fun onReceivedHttpError(view: com.tencent.smtt.sdk.WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                try {
                    client.onReceivedHttpError(this@TbsWebView, WebViewAdapters.toAndroidRequest(request), WebViewAdapters.toAndroidResponse(errorResponse))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Old and new scale are forwarded unchanged.
            override fun onScaleChanged(view: com.tencent.smtt.sdk.WebView?, oldScale: Float, newScale: Float) {
                client.onScaleChanged(this@TbsWebView, oldScale, newScale)
            }

            // With a null detail, the adapter reports didCrash false and priority 0. The client's
            // boolean returns to X5.
            override fun onRenderProcessGone(view: com.tencent.smtt.sdk.WebView?, detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?) = client.onRenderProcessGone(this@TbsWebView, RenderProcessGoneDetailAdapter(detail))

            // Commit-visible events forward with this wrapper as the view.
            override fun onPageCommitVisible(view: com.tencent.smtt.sdk.WebView?, url: String?) {
                client.onPageCommitVisible(this@TbsWebView, url)
            }
        })
        // Stored after the wrapper is installed on the X5 view.
        webViewClient = client
    }

    /**
     * The path that X5 reports reaches the caller's callback through SaveWebArchiveCallback.
     */
    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
        tbsWebView.saveWebArchive(basename, autoname, SaveWebArchiveCallback(callback))
    }

    /**
     * Always true for this class, so callers can tell it from other IWebView forms.
     */
    override fun isTbsWebView(): Boolean = true

    /**
     * X5 writes into outState itself, and the list it returns is converted like restoreState's.
     */
    override fun saveState(outState: Bundle): WebBackForwardList? {
        val list = tbsWebView.saveState(outState)
        return WebViewAdapters.toAndroidBackForwardList(list)
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun goBack() {
        tbsWebView.goBack()
    }

    override fun zoomOut(): Boolean {
        return tbsWebView.zoomOut()
    }

    /**
     * Each private class below wraps one target and passes arguments through unchanged, except
     * where a null X5 object gets a fixed fallback.
     */
    companion object {

        // The X5 engine's callback types turned into the android.webkit ones the clients take,
        // and back.

        private class DownloadListenerAdapter(private val listener: DownloadListener?) : com.tencent.smtt.sdk.DownloadListener {
            /**
             * With a null listener, the event is dropped.
             */
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
                listener?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
            }
        }

        /**
         * The listener gets the system WebView that X5 runs on when it runs on one, else null.
         */
        @Suppress("DEPRECATION")
        private class PictureListenerAdapter(private val listener: android.webkit.WebView.PictureListener?) : com.tencent.smtt.sdk.WebView.PictureListener {
            override fun onNewPicture(view: com.tencent.smtt.sdk.WebView?, picture: Picture?) {
                listener?.onNewPicture(view?.view as? android.webkit.WebView, picture)
            }
        }

        /**
         * Lets the client raise the quota through X5's updater.
         */
        private class QuotaUpdaterAdapter(private val updater: WebStorage.QuotaUpdater) : android.webkit.WebStorage.QuotaUpdater {
            override fun updateQuota(newQuota: Long) {
                updater.updateQuota(newQuota)
            }
        }

        /**
         * The client's chosen URIs, or null, go to X5's callback unchanged.
         */
        private class FileChooserCallbackAdapter(private val callback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>) : ValueCallback<Array<Uri>> {
            override fun onReceiveValue(value: Array<Uri>?) {
                callback.onReceiveValue(value)
            }
        }

        /**
         * The single chosen Uri, or null, goes to X5's callback unchanged.
         */
        private class UploadCallbackAdapter(private val callback: com.tencent.smtt.sdk.ValueCallback<Uri>) : ValueCallback<Uri> {
            override fun onReceiveValue(value: Uri?) {
                callback.onReceiveValue(value)
            }
        }

        /**
         * The client's array of visited URLs, or null, reaches X5's callback unchanged.
         */
        private class VisitedHistoryCallback(private val callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>) : ValueCallback<Array<String>> {
            override fun onReceiveValue(value: Array<String>?) {
                callback.onReceiveValue(value)
            }
        }

        /**
         * The origin, allow and retain values reach X5's callback unchanged.
         */
        private class GeolocationPermissionsCallbackAdapter(private val callback: GeolocationPermissionsCallback) : android.webkit.GeolocationPermissions.Callback {
            override fun invoke(origin: String?, allow: Boolean, retain: Boolean) {
                callback.invoke(origin, allow, retain)
            }
        }

        /**
         * Hiding the custom view in the client calls X5's onCustomViewHidden.
         */
        private class CustomViewCallbackAdapter(private val callback: IX5WebChromeClient.CustomViewCallback) : android.webkit.WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() {
                callback.onCustomViewHidden()
            }
        }

        /**
         * The form that came with a requested orientation; hiding works the same.
         */
        private class CustomViewCallbackWithIdAdapter(private val callback: IX5WebChromeClient.CustomViewCallback) : android.webkit.WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() {
                callback.onCustomViewHidden()
            }
        }

        /**
         * A null X5 handler can neither go on nor cancel.
         */
        private class SslErrorHandlerAdapter(private val handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler?) : SslErrorHandler {
            override fun proceed() {
                handler?.proceed()
            }

            override fun cancel() {
                handler?.cancel()
            }
        }

        /**
         * A null X5 error reads as ERROR_UNKNOWN with no description.
         */
        private class WebResourceErrorAdapter(private val error: com.tencent.smtt.export.external.interfaces.WebResourceError?) : WebResourceError {
            override fun getErrorCode(): Int = error?.errorCode ?: WebViewClient.ERROR_UNKNOWN

            override fun getDescription(): CharSequence? = error?.description
        }

        /**
         * With a null detail, the adapter reads as not crashed, with priority 0.
         */
        private class RenderProcessGoneDetailAdapter(private val detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?) : RenderProcessGoneDetail {
            override fun didCrash(): Boolean = detail?.didCrash() ?: false

            override fun rendererPriorityAtExit(): Int = detail?.rendererPriorityAtExit() ?: 0
        }

        /**
         * The callback here is non-null, so each value always reaches it.
         */
        private class SaveWebArchiveCallback(private val callback: ValueCallback<String>) : com.tencent.smtt.sdk.ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                callback.onReceiveValue(value)
            }
        }

        /**
         * Unlike SaveWebArchiveCallback, the callback may be null here, and the value is then
         * dropped.
         */
        private class EvaluateJavascriptCallback(private val callback: ValueCallback<String>?) : com.tencent.smtt.sdk.ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                callback?.onReceiveValue(value)
            }
        }
    }
}
