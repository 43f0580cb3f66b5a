/*
 * Wraps a platform android.webkit.WebView behind the IWebView interface and forwards nearly every
 * call straight to it; the platform view is created lazily on first use. Events travel the other
 * way through setWebViewClient and setWebChromeClient. These install platform clients that pass
 * each event to the library's own client types, handing over this wrapper instead of the platform
 * view and wrapping handlers, errors and details in the small adapters at the end of the file. A
 * destroyed flag, changed only through setDestroyed, makes script execution, URL and data loading
 * and JavaScript interface registration return early with a warning. When hole rendering is
 * enabled and a view supports it, addToInnerView places the view beneath the webview in its
 * parent, and the overridden onTouchEvent hands gestures that start over a visible cover view to
 * those lower views.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.cover.view.ICover
import com.syvonix.lib.applet.hole.HoleRenderUtils
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * The suppression covers the deprecated platform calls forwarded here, such as capturePicture,
 * freeMemory, savePassword, the scrollbar overlay setters and the legacy client and chrome
 * callback overloads.
 */
@Suppress("DEPRECATION")
internal class WebKitWebView(context: Context, private val finAppConfig: FinAppConfig) : IWebView {

    /**
     * Built on the first access of any member that touches it, so creating the platform view waits
     * until the first forwarded call; it is built inside createWithConfigurationRestore using the
     * constructor's context.
     */
    private val webView: android.webkit.WebView by lazy {
        context.createWithConfigurationRestore {
            // Anonymous subclass that overrides two hooks. Scroll changes are passed to the
            // registered listener after the platform has updated its own state, and touch handling
            // is split between the webview and the hole-render views.
            object : android.webkit.WebView(context) {
                override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                    super.onScrollChanged(l, t, oldl, oldt)
                    // The listener is read at call time, so setOnScrollListener can replace or
                    // clear it at any point; a null listener means no notification.
                    onScrollListener?.onScrollChanged(l, t, oldl, oldt)
                }

                override fun onTouchEvent(event: MotionEvent?): Boolean {
                    // a touch that starts on a cover view rendered below the webview is left to that view
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        // The hit test runs only on ACTION_DOWN. Its result stays in
                        // touchOnHoleView, so the MOVE and UP events of the same gesture go the
                        // same way even if the finger leaves the cover view's bounds.
                        touchOnHoleView = hitTestHoleViews(event)
                    }
                    if (touchOnHoleView) {
                        // Returning false means the webview does not consume the event, so the
                        // parent's normal dispatch moves on to the siblings drawn under it, which
                        // is where addToInnerView placed the hole-render views.
                        return false
                    }
                    return super.onTouchEvent(event)
                }
            }
        }
    }

    /**
     * Holds the hole-render containers that addToInnerView inserted into the webview's parent;
     * hitTestHoleViews searches their cover descendants. Only ViewGroup instances are recorded.
     */
    private val supportHoleRenderViews by lazy { mutableListOf<ViewGroup>() }

    private var onScrollListener: IWebView.ScrollChangedListener? = null

    /**
     * Holds the library-level clients exactly as the caller passed them, and the getters return
     * these; the platform view holds separate wrapper objects built from them.
     */
    private var webViewClient: WebViewClient? = null
    private var webChromeClient: WebChromeClient? = null
    /**
     * Only stored and returned through setWebViewShouldBeTouched and isWebViewShouldBeTouched;
     * nothing in this class reads it during touch dispatch.
     */
    private var webViewShouldBeTouched = false

    /**
     * Whether this webview is destroyed, once destroyed will not running any script
     */
    private var destroyed = false

    /**
     * Holds the decision taken on the most recent ACTION_DOWN; true makes onTouchEvent reject
     * every event until the next down.
     */
    private var touchOnHoleView = false

    /**
     * Registration is skipped with a warning once the wrapper is marked destroyed. Because obj is
     * typed Any, the lint check on exposed interface objects is suppressed.
     */
    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        if (isDestroyed) {
            FLog.w(TAG, "addJavascriptInterface return, webView destroyed")
            return
        }
        webView.addJavascriptInterface(obj, interfaceName)
    }

    override fun addToInnerView(view: View, width: Int, height: Int) {
        // Builds plain ViewGroup.LayoutParams from the two sizes, which may be pixel values or the
        // MATCH_PARENT and WRAP_CONTENT constants, and calls the params overload, so the
        // hole-render placement applies here too.
        addToInnerView(view, ViewGroup.LayoutParams(width, height))
    }

    override fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return webView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return webView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return webView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return webView.canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return webView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        webView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        webView.clearFormData()
    }

    override fun clearHistory() {
        webView.clearHistory()
    }

    override fun clearSslPreferences() {
        webView.clearSslPreferences()
    }

    override fun clearView() {
        webView.clearView()
    }

    override fun copyBackForwardList(): WebBackForwardList {
        return webView.copyBackForwardList()
    }

    override fun createPrintDocumentAdapter(name: String): Any? {
        // The platform returns a PrintDocumentAdapter; it leaves here typed as Any, so callers
        // must cast it back.
        return webView.createPrintDocumentAdapter(name)
    }

    override fun destroy() {
        // Releases the platform view but leaves the destroyed flag untouched; that flag, which the
        // guarded methods check, changes only through setDestroyed.
        webView.destroy()
    }

    override fun documentHasImages(response: Message) {
        webView.documentHasImages(response)
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        // This first check avoids posting any work at all for a view already marked destroyed.
        if (isDestroyed) {
            FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            return
        }

        // The script is evaluated on the UI thread, so this method may be called from any thread;
        // the result arrives asynchronously.
        MainThreadHandler.runOnUiThread {
            // Checked again inside the posted block because setDestroyed may have run between
            // posting and execution.
            if (isDestroyed) {
                FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            } else {
                // The lambda forwards the result string to the optional callback; with a null
                // callback the script still runs and its result is dropped.
                webView.evaluateJavascript(script, { callback?.onReceiveValue(it) })
            }
        }
    }

    override fun flingScroll(vx: Int, vy: Int) {
        webView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        webView.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return webView.certificate
    }

    override fun getContentHeight(): Int {
        return webView.contentHeight
    }

    override fun getFavicon(): Bitmap? {
        return webView.favicon
    }

    override fun getHttpAuthUsernamePassword(
            host: String?,
            realm: String?
    ): Array<String>? {
        return webView.getHttpAuthUsernamePassword(host, realm)
    }

    override fun getInnerView(): View {
        return webView
    }

    override fun getOriginalUrl(): String? {
        return webView.originalUrl
    }

    override fun getProgress(): Int {
        return webView.progress
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        // The renderer priority API exists from API 26 (O). On older devices this getter reports
        // false and getRendererRequestedPriority reports 0.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.rendererPriorityWaivedWhenNotVisible
        } else false
    }

    override fun getRendererRequestedPriority(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.rendererRequestedPriority
        } else 0
    }

    override fun getScale(): Float {
        return webView.scale
    }

    override fun getSettings(): WebSettings {
        return webView.settings
    }

    override fun getTitle(): String? {
        return webView.title
    }

    override fun getUrl(): String? {
        return webView.url
    }

    override fun getVisibleTitleHeight(): Int {
        // Always reports 0; the platform view is not asked.
        return 0
    }

    override fun getWebChromeClient(): WebChromeClient? {
        // Returns the caller's client as passed to setWebChromeClient, not the platform wrapper
        // built from it.
        return webChromeClient
    }

    override fun getWebScrollX(): Int {
        return webView.scrollX
    }

    override fun getWebScrollY(): Int {
        return webView.scrollY
    }

    override fun getWebView(): View {
        // Returns the same platform view as getInnerView, so calling either one creates the
        // webview if it does not exist yet.
        return webView
    }

    override fun getWebViewClient(): WebViewClient? {
        return webViewClient
    }

    override fun goBack() {
        webView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        webView.goBackOrForward(steps)
    }

    override fun goForward() {
        webView.goForward()
    }

    override fun hitTestResult(): HitTestResult {
        // Copies the platform result's type and extra into the library's HitTestResult, so callers
        // receive the library type rather than the platform object.
        webView.hitTestResult.also {
            return HitTestResult(it.type, it.extra)
        }
    }

    override fun invokeZoomPicker() {
        webView.invokeZoomPicker()
    }

    /**
     * Reflects only what setDestroyed last stored; it starts as false.
     */
    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun isTbsWebView(): Boolean {
        // This implementation always reports false for both isTbsWebView and isUseX5Core.
        return false
    }

    override fun isUseX5Core(): Boolean {
        return false
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return webView.isPrivateBrowsingEnabled
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        return webViewShouldBeTouched
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        webView.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        // Dropped with a warning once the view is marked destroyed, like both loadUrl overloads.
        if (isDestroyed) {
            FLog.w(TAG, "loadDataWithBaseURL return, webView destroyed")
            return
        }
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String, extraHeaders: MutableMap<String, String>) {
        if (isDestroyed) {
            FLog.w(TAG, "loadUrl return, webView destroyed")
            return
        }
        webView.loadUrl(url, extraHeaders)
    }

    override fun onPause() {
        webView.onPause()
    }

    override fun onResume() {
        webView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return webView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return webView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return webView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return webView.pageUp(top)
    }

    override fun pauseTimers() {
        webView.pauseTimers()
    }

    override fun postUrl(url: String, postData: ByteArray) {
        // The platform sends postData as the body of a POST request and expects it already encoded
        // as application/x-www-form-urlencoded.
        webView.postUrl(url, postData)
    }

    override fun reload() {
        webView.reload()
    }

    override fun removeJavascriptInterface(interfaceName: String) {
        webView.removeJavascriptInterface(interfaceName)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        webView.requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message) {
        webView.requestImageRef(msg)
    }

    override fun restoreState(inState: Bundle): WebBackForwardList? {
        // The platform returns null when the bundle could not be restored.
        return webView.restoreState(inState)
    }

    override fun resumeTimers() {
        webView.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        webView.savePassword(host, username, password)
    }

    override fun saveState(outState: Bundle): WebBackForwardList? {
        // Writes the back/forward history into outState; a null result means saving failed.
        return webView.saveState(outState)
    }

    override fun saveWebArchive(filename: String) {
        webView.saveWebArchive(filename)
    }

    override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>) {
        // The caller's callback is wrapped in ValueCallbackAdapter, which passes on the saved file
        // name, or null on failure, unchanged.
        webView.saveWebArchive(basename, autoname, ValueCallbackAdapter(callback))
    }

    override fun setCertificate(certificate: SslCertificate?) {
        webView.setCertificate(certificate)
    }

    override fun setDestroyed(destroyed: Boolean) {
        // This is the only writer of the destroyed flag; the guarded methods read it through
        // isDestroyed.
        this.destroyed = destroyed
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        // The listener is always wrapped, even when it is null. The platform view therefore gets a
        // non-null adapter whose callbacks do nothing when no listener was given.
        webView.setDownloadListener(
            DownloadListenerAdapter(
                listener
            )
        )
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        webView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        webView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        // A value of 0 lets the platform choose its default scale.
        webView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        webView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        webView.setNetworkAvailable(networkUp)
    }

    override fun setOnScrollListener(onScrollListener: IWebView.ScrollChangedListener?) {
        this.onScrollListener = onScrollListener
    }

    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        // Wrapped the same way as the download listener: a null listener yields an adapter that
        // ignores new pictures.
        webView.setPictureListener(PictureListenerAdapter(listener))
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        // Below API 26 the call is ignored without any notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
        }
    }

    override fun setScrollBarEnabled(scrollBarEnabledH: Boolean, scrollBarEnabledV: Boolean) {
        // getWebView returns the same platform view, so both flags are set on the webview itself.
        with(getWebView()) {
            isHorizontalScrollBarEnabled = scrollBarEnabledH
            isVerticalScrollBarEnabled = scrollBarEnabledV
        }
    }

    override fun setScrollBarStyle(style: Int) {
        webView.scrollBarStyle = style
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        webView.setVerticalScrollbarOverlay(overlay)
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        // The caller's client is stored before the platform client is replaced; a null client
        // removes the platform chrome client entirely.
        this.webChromeClient = client
        webView.webChromeClient = if (client == null) {
            null
        } else object : android.webkit.WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? {
                return client.defaultVideoPoster
            }

            override fun getVideoLoadingProgressView(): View? {
                return client.videoLoadingProgressView
            }

            override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
                client.getVisitedHistory(callback)
            }

            override fun onCloseWindow(window: android.webkit.WebView?) {
                // The platform's window argument is ignored; the client always receives this
                // wrapper.
                client.onCloseWindow(this@WebKitWebView)
            }

            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String?) {
                // Legacy three-argument console callback: its parts are packed into a
                // ConsoleMessage with level TIP, so the client handles both console callbacks
                // through its single-object method.
                client.onConsoleMessage(ConsoleMessage(
                    message,
                    sourceID,
                    lineNumber,
                    ConsoleMessage.MessageLevel.TIP))
            }

            override fun onCreateWindow(
                    view: android.webkit.WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message
            ): Boolean {
                // resultMsg is forwarded unchanged. Whether a new window actually opens depends on
                // the client's return value and on what it does with that message.
                return client.onCreateWindow(this@WebKitWebView, isDialog, isUserGesture, resultMsg)
            }

            override fun onExceededDatabaseQuota(
                    url: String?,
                    databaseIdentifier: String?,
                    quota: Long,
                    estimatedDatabaseSize: Long,
                    totalQuota: Long,
                    quotaUpdater: WebStorage.QuotaUpdater
            ) {
                client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
            }

            override fun onGeolocationPermissionsHidePrompt() {
                client.onGeolocationPermissionsHidePrompt()
            }

            override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback
            ) {
                client.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override fun onHideCustomView() {
                client.onHideCustomView()
            }

            override fun onJsAlert(
                    view: android.webkit.WebView?,
                    url: String?,
                    message: String?,
                    result: android.webkit.JsResult
            ): Boolean {
                // The platform JsResult is wrapped by JsResultAdapter.from; the boolean return
                // tells the platform whether the client takes over the dialog.
                return client.onJsAlert(this@WebKitWebView, url, message, JsResultAdapter.from(result))
            }

            override fun onJsBeforeUnload(
                    view: android.webkit.WebView?,
                    url: String?,
                    message: String?,
                    result: android.webkit.JsResult
            ): Boolean {
                return client.onJsBeforeUnload(this@WebKitWebView, url, message, JsResultAdapter.from(result))
            }

            override fun onJsConfirm(
                    view: android.webkit.WebView?,
                    url: String?,
                    message: String?,
                    result: android.webkit.JsResult
            ): Boolean {
                return client.onJsConfirm(this@WebKitWebView, url, message, JsResultAdapter.from(result))
            }

            override fun onJsPrompt(
                    view: android.webkit.WebView?,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: JsPromptResult
            ): Boolean {
                // JsPromptResult goes through the same JsResultAdapter.from factory as the plain
                // JsResult in the alert, confirm and before-unload callbacks.
                return client.onJsPrompt(this@WebKitWebView, url, message, defaultValue, JsResultAdapter.from(result))
            }

            override fun onJsTimeout(): Boolean {
                return client.onJsTimeout()
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                client.onPermissionRequest(request)
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                client.onPermissionRequestCanceled(request)
            }

            override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
                // Progress reaches the client unchanged, in the platform's 0 to 100 range.
                client.onProgressChanged(this@WebKitWebView, newProgress)
            }

            override fun onReceivedIcon(view: android.webkit.WebView?, icon: Bitmap?) {
                client.onReceivedIcon(this@WebKitWebView, icon)
            }

            override fun onReceivedTitle(view: android.webkit.WebView?, title: String?) {
                client.onReceivedTitle(this@WebKitWebView, title)
            }

            override fun onReceivedTouchIconUrl(view: android.webkit.WebView?, url: String?, precomposed: Boolean) {
                client.onReceivedTouchIconUrl(this@WebKitWebView, url, precomposed)
            }

            override fun onRequestFocus(view: android.webkit.WebView?) {
                client.onRequestFocus(this@WebKitWebView)
            }

            override fun onShowCustomView(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {
                client.onShowCustomView(view, callback)
            }

            override fun onShowFileChooser(
                    webView: android.webkit.WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
            ): Boolean {
                // The platform's file path callback and chooser params are passed as they are;
                // only the view is swapped for this wrapper.
                return client.onShowFileChooser(this@WebKitWebView, filePathCallback, fileChooserParams)
            }

            override fun onShowCustomView(view: View, requestedOrientation: Int, callback: android.webkit.WebChromeClient.CustomViewCallback) {
                client.onShowCustomView(view, requestedOrientation, callback)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                return client.onConsoleMessage(consoleMessage)
            }
        }
    }

    override fun setWebViewClient(client: WebViewClient?) {
        if (client == null) {
            // A null client installs a fresh default platform WebViewClient instead of clearing
            // it, so links keep loading inside the view, while the stored library client becomes
            // null.
            webView.webViewClient = android.webkit.WebViewClient()
            this.webViewClient = client
            return
        }

        // Every override forwards to the caller's client with this wrapper in place of the
        // platform view; handler, error and detail objects are wrapped in the adapters defined
        // below.
        webView.webViewClient = object : android.webkit.WebViewClient() {
            override fun doUpdateVisitedHistory(view: android.webkit.WebView?, url: String?, isReload: Boolean) {
                client.doUpdateVisitedHistory(this@WebKitWebView, url, isReload)
            }

            override fun onFormResubmission(view: android.webkit.WebView?, dontResend: Message, resend: Message?) {
                client.onFormResubmission(this@WebKitWebView, dontResend, resend)
            }

            override fun onLoadResource(view: android.webkit.WebView?, url: String?) {
                client.onLoadResource(this@WebKitWebView, url)
            }

            override fun onPageCommitVisible(view: android.webkit.WebView?, url: String?) {
                client.onPageCommitVisible(this@WebKitWebView, url)
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                client.onPageFinished(this@WebKitWebView, url)
            }

            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
                client.onPageStarted(this@WebKitWebView, url, favicon)
            }

            override fun onReceivedClientCertRequest(view: android.webkit.WebView?, request: ClientCertRequest) {
                client.onReceivedClientCertRequest(this@WebKitWebView, request)
            }

            override fun onReceivedError(view: android.webkit.WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                client.onReceivedError(this@WebKitWebView, errorCode, description, failingUrl)
            }

            override fun onReceivedError(view: android.webkit.WebView?, request: WebResourceRequest, error: android.webkit.WebResourceError) {
                // The platform error is wrapped so the client sees only its errorCode and
                // description.
                client.onReceivedError(this@WebKitWebView, request, WebResourceErrorAdapter(error))
            }

            override fun onReceivedHttpAuthRequest(view: android.webkit.WebView?, handler: android.webkit.HttpAuthHandler, host: String?, realm: String?) {
                // The client answers through HttpAuthHandlerAdapter, which forwards proceed,
                // cancel and the saved-credentials query to the platform handler.
                client.onReceivedHttpAuthRequest(this@WebKitWebView, HttpAuthHandlerAdapter(handler), host, realm)
            }

            override fun onReceivedHttpError(view: android.webkit.WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                client.onReceivedHttpError(this@WebKitWebView, request, errorResponse)
            }

            override fun onReceivedLoginRequest(view: android.webkit.WebView?, realm: String?, account: String?, args: String?) {
                client.onReceivedLoginRequest(this@WebKitWebView, realm, account, args)
            }

            override fun onReceivedSslError(view: android.webkit.WebView?, handler: android.webkit.SslErrorHandler, error: SslError?) {
                // The adapter exposes only proceed and cancel; whichever one the client calls
                // decides the platform outcome for this SSL error.
                client.onReceivedSslError(this@WebKitWebView, SslErrorHandlerAdapter(handler), error)
            }

            override fun onRenderProcessGone(view: android.webkit.WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // detail may be null, and the adapter tolerates that. The client's boolean goes
                // back to the platform unchanged, and false lets the platform treat the renderer
                // loss as fatal to the app.
                return client.onRenderProcessGone(this@WebKitWebView, RenderProcessGoneDetailAdapter(detail))
            }

            override fun onScaleChanged(view: android.webkit.WebView?, oldScale: Float, newScale: Float) {
                client.onScaleChanged(this@WebKitWebView, oldScale, newScale)
            }

            override fun onTooManyRedirects(view: android.webkit.WebView?, cancelMsg: Message?, continueMsg: Message?) {
                client.onTooManyRedirects(this@WebKitWebView, cancelMsg, continueMsg)
            }

            override fun onUnhandledKeyEvent(view: android.webkit.WebView?, event: KeyEvent?) {
                client.onUnhandledKeyEvent(this@WebKitWebView, event)
            }

            override fun shouldInterceptRequest(view: android.webkit.WebView?, url: String?): WebResourceResponse? {
                // Both intercept overloads return the client's response; null lets the platform
                // load the resource itself.
                return client.shouldInterceptRequest(this@WebKitWebView, url)
            }

            override fun shouldInterceptRequest(view: android.webkit.WebView?, request: WebResourceRequest): WebResourceResponse? {
                return client.shouldInterceptRequest(this@WebKitWebView, request)
            }

            override fun shouldOverrideKeyEvent(view: android.webkit.WebView?, event: KeyEvent?): Boolean {
                return client.shouldOverrideKeyEvent(this@WebKitWebView, event)
            }

            // Both overloads return the client's decision; true stops the platform from loading
            // the URL.
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String?): Boolean {
                return client.shouldOverrideUrlLoading(this@WebKitWebView, url)
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest): Boolean {
                return client.shouldOverrideUrlLoading(this@WebKitWebView, request)
            }
        }
        // Stored only after the wrapper is installed; getWebViewClient returns this caller-side
        // object.
        this.webViewClient = client
    }

    override fun setWebViewShouldBeTouched(shouldBeTouched: Boolean) {
        webViewShouldBeTouched = shouldBeTouched
    }

    override fun stopLoading() {
        webView.stopLoading()
    }

    override fun zoomIn(): Boolean {
        return webView.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return webView.zoomOut()
    }

    /**
     * Returns true as soon as the event's raw screen point lies inside any visible, non-empty
     * cover view found under the recorded containers, and false otherwise. Example: a cover view
     * whose screen rect is (100,200)-(300,400) and a touch at raw (150,250) gives true. A touch at
     * (350,250) goes on to the remaining covers and, if none match, gives false.
     */
    private fun hitTestHoleViews(event: MotionEvent?): Boolean {
        for (view in supportHoleRenderViews) {
            // recognize all cover views
            val coverViews = HoleRenderUtils.INSTANCE.getAllChildViews(view, ICover::class.java)
            for (coverView in coverViews) {
                if (coverView.visibility != View.VISIBLE) {
                    continue
                }
                // skip zero size view
                if (coverView.width <= 0 || coverView.height <= 0) {
                    continue
                }
                // The rect is compared with rawX and rawY, which are also screen coordinates, so
                // the test does not depend on the webview's own position or scroll offset.
                val rect = HoleRenderUtils.INSTANCE.getRectOnScreen(coverView)
                // A null event leaves both coordinates null; they then fall back to 0, so the
                // point tested is (0,0).
                var x: Int? = null
                event?.let {
                    x = it.rawX.toInt()
                }
                var y: Int? = null
                event?.let {
                    y = it.rawY.toInt()
                }
                // return true if success contains event coordinate
                if (rect.contains(x ?: 0, y ?: 0)) {
                    return true
                }
            }
        }
        return false
    }

    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        // Both conditions must hold: the FinAppConfig switch and the per-view support check.
        // Otherwise the view becomes an ordinary child of the webview.
        if (finAppConfig.isEnableHoleRender() && HoleRenderUtils.INSTANCE.isSupportHoleRender(view)) {
            // A transparent webview background lets the view placed underneath show through where
            // the page draws nothing.
            webView.setBackgroundColor(Color.TRANSPARENT)

            // The cast throws if the webview has no parent yet, so this path needs the webview
            // attached first.
            val parent = webView.parent as ViewGroup
            val index = parent.indexOfChild(webView)
            // Inserting at the webview's own index shifts the webview up one slot, so the new view
            // is drawn beneath it and receives touches only when the webview declines them.
            // Example: with the webview at index 2, the view takes 2 and the webview moves to 3.
            parent.addView(view, index, params)
            if (view is ViewGroup) {
                // Only ViewGroups are recorded, because hitTestHoleViews searches their
                // descendants for cover views; any other view is inserted but never hit-tested.
                supportHoleRenderViews.add(view)
            }
        } else {
            // The platform WebView is itself a ViewGroup, so the view is laid out inside it and
            // drawn above the page.
            webView.addView(view, params)
        }
    }

    override fun loadUrl(url: String) {
        // Uses the same destroyed check as the overload with extra headers.
        if (isDestroyed) {
            FLog.w(TAG, "loadUrl return, webView destroyed")
            return
        }
        webView.loadUrl(url)
    }

    private companion object {
        /**
         * Log tag for the destroyed-state warnings.
         */
        private const val TAG = "WebKitWebView"
    }

}

/**
 * Forwards each value, including null, unchanged to the wrapped callback.
 */
private class ValueCallbackAdapter(private val callback: ValueCallback<String>) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        callback.onReceiveValue(value)
    }

}

/**
 * The listener may be null, in which case onDownloadStart does nothing; this lets
 * setDownloadListener always install an adapter.
 */
private class DownloadListenerAdapter(private val listener: DownloadListener?) : DownloadListener {

    override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
    ) {
        listener?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
    }

}

/**
 * Follows the same null-tolerant pattern for the deprecated picture listener; the platform view
 * and picture are passed on unchanged.
 */
@Suppress("DEPRECATION")
private class PictureListenerAdapter(
        private val listener: android.webkit.WebView.PictureListener?
) : android.webkit.WebView.PictureListener {

    override fun onNewPicture(view: android.webkit.WebView?, picture: Picture?) {
        listener?.onNewPicture(view, picture)
    }

}

/**
 * Exposes only the platform error's code and description through the library's WebResourceError.
 */
private class WebResourceErrorAdapter(private val error: android.webkit.WebResourceError) : WebResourceError {

    override fun getErrorCode(): Int {
        return error.errorCode
    }

    override fun getDescription(): CharSequence {
        return error.description
    }

}

/**
 * The library handler's proceed and cancel map one-to-one onto the platform SslErrorHandler.
 */
private class SslErrorHandlerAdapter(private val handler: android.webkit.SslErrorHandler) : SslErrorHandler {

    override fun proceed() {
        handler.proceed()
    }

    override fun cancel() {
        handler.cancel()
    }

}

/**
 * With no platform detail, didCrash reports false and rendererPriorityAtExit reports 0; otherwise
 * both values come from the platform detail.
 */
private class RenderProcessGoneDetailAdapter(
        private val detail: RenderProcessGoneDetail?
) : com.syvonix.lib.applet.webview.RenderProcessGoneDetail {

    override fun didCrash(): Boolean {
        return detail?.didCrash() ?: false
    }

    override fun rendererPriorityAtExit(): Int {
        return detail?.rendererPriorityAtExit() ?: 0
    }

}
