/*
 * Default callbacks for page, navigation and error events, each receiving the IWebView involved.
 * Most hooks do nothing, and the ones holding a pending decision resolve it by refusing or
 * cancelling. The request-based overloads of shouldOverrideUrlLoading and shouldInterceptRequest
 * funnel into the URL-string versions, so overriding only those covers every overload.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

open class WebViewClient {
    /**
     * Sending dontResend declines the form resubmission by default.
     */
    open fun onFormResubmission(webView: IWebView, dontResend: Message, resend: Message?) {
        dontResend.sendToTarget()
    }

    open fun onLoadResource(webView: IWebView, url: String?) {

    }

    open fun doUpdateVisitedHistory(webView: IWebView, url: String?, isReload: Boolean) {

    }

    open fun onPageFinished(webView: IWebView, url: String?) {

    }

    open fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?) {

    }

    open fun onReceivedError(webView: IWebView, request: WebResourceRequest, error: WebResourceError) {

    }

    open fun onReceivedError(webView: IWebView, errorCode: Int, description: String?, failingUrl: String?) {

    }

    /**
     * Cancelling the handler refuses the credential challenge unless a subclass overrides this.
     */
    open fun onReceivedHttpAuthRequest(webView: IWebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        handler.cancel()
    }

    open fun onReceivedHttpError(webView: IWebView, request: WebResourceRequest, response: WebResourceResponse) {

    }

    /**
     * SSL errors are refused by default: the handler is cancelled instead of proceeding.
     */
    open fun onReceivedSslError(webView: IWebView, handler: SslErrorHandler, error: SslError?) {
        handler.cancel()
    }

    /**
     * Not open, so subclasses cannot replace this cancel; the same holds for the other non-open
     * hooks below.
     */
    fun onReceivedClientCertRequest(webView: IWebView, request: ClientCertRequest) {
        request.cancel()
    }

    fun onReceivedLoginRequest(webView: IWebView, realm: String?, account: String?, args: String?) {

    }

    /**
     * cancelMsg may be null, in which case nothing is sent.
     */
    fun onTooManyRedirects(webView: IWebView, cancelMsg: Message?, continueMsg: Message?) {
        cancelMsg?.sendToTarget()
    }

    fun onUnhandledKeyEvent(webView: IWebView, event: KeyEvent?) {

    }

    fun onScaleChanged(webView: IWebView, oldScale: Float, newScale: Float) {

    }

    fun shouldOverrideKeyEvent(webView: IWebView, event: KeyEvent?): Boolean {
        return false
    }

    open fun shouldOverrideUrlLoading(webView: IWebView, url: String?): Boolean {
        return false
    }

    /**
     * Converts the request's Uri to a string, so the single-argument URL overload decides for both
     * forms.
     */
    open fun shouldOverrideUrlLoading(webView: IWebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(webView, request.url.toString())
    }

    open fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? {
        return null
    }

    open fun shouldInterceptRequest(webView: IWebView, request: WebResourceRequest): WebResourceResponse? {
        return shouldInterceptRequest(webView, request.url.toString())
    }

    /**
     * This overload drops bundle and calls the request form, which calls the URL form, which
     * returns null so the engine loads the resource itself.
     */
    open fun shouldInterceptRequest(webView: IWebView, request: WebResourceRequest, bundle: Bundle?): WebResourceResponse? {
        return shouldInterceptRequest(webView, request)
    }

    fun onPageCommitVisible(webView: IWebView, url: String?) {

    }

    fun onRenderProcessGone(webView: IWebView, detail: RenderProcessGoneDetail?): Boolean{
        return false
    }

    companion object {
        /**
         * Codes -1 to -15 use the same values as the same-named constants on the platform
         * WebViewClient.
         */
        const val ERROR_AUTHENTICATION = -4
        const val ERROR_BAD_URL = -12
        const val ERROR_CONNECT = -6
        const val ERROR_FAILED_SSL_HANDSHAKE = -11
        const val ERROR_FILE = -13
        const val ERROR_FILE_NOT_FOUND = -14
        const val ERROR_HOST_LOOKUP = -2
        const val ERROR_IO = -7
        const val ERROR_PROXY_AUTHENTICATION = -5
        const val ERROR_REDIRECT_LOOP = -9
        const val ERROR_TIMEOUT = -8
        const val ERROR_TOO_MANY_REQUESTS = -15
        const val ERROR_UNKNOWN = -1
        const val ERROR_UNSUPPORTED_AUTH_SCHEME = -3
        const val ERROR_UNSUPPORTED_SCHEME = -10

        const val INTERCEPT_BY_ISP = -16

    }

    interface RenderProcessGoneDetail2 {

    }
}
