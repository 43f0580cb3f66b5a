package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.camera3.CameraUpdateHandler
import com.syvonix.lib.applet.camera3.InlineCameraView
import com.syvonix.lib.applet.cert.DomainCheckResult
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.j.m.nativemap.NativeMapContainer
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.callback.LivePlayerContainer
import com.syvonix.lib.applet.media.video.callback.LivePusherContainer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.page.keyboardaccessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.page.keyboardaccessory.KeyboardDismissLayout
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.KeyboardHeightProvider
import com.syvonix.lib.applet.page.view.PageContainer
import com.syvonix.lib.applet.page.view.PageHost
import com.syvonix.lib.applet.page.view.TextEditorManager
import com.syvonix.lib.applet.page.view.ToastView
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultHeader
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.renderErrorPage
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.service.IJSEngine
import com.syvonix.lib.applet.webrtc.WebRTCContainerView
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The shell of one applet page: the page web view under a pull-to-refresh layout, the layer of
 * native text editors and keyboard accessories over it, and the loading toast and error view.
 * The page's packages are loaded into the service before the page itself loads.
 */
@SuppressLint("ViewConstructor")
class PageCore(
    private val activity: FragmentActivity,
    @JvmField val host: Host,
    val appService: AppServiceView,
    val pageWebView: PageWebView,
    var path: String
) : FrameLayout(activity) {

    /**
     * Told of the page's events that its owner handles (HTML web view, pull-down refresh).
     */
    interface Listener {
        fun onPageCoreEvent(pageCore: PageCore, event: String?, param: String?, eventId: String?)

        fun handlePageCoreEvent(pageCore: PageCore, event: String?, param: String?, eventId: String?)
    }

    var listener: Listener? = null

    /**
     * Called with the open type of each route the page takes; navigateBack goes through it.
     */
    var onAppRouteEvent: ((String) -> Unit)? = null

    var openType: String = "appLaunch"

    var showForwardMenuByAppletApi = false

    /**
     * The inputId of the editor that has focus, -1 when none has.
     */
    var currentInputId: Long = -1

    val finRefreshLayout: FinRefreshLayout = FinRefreshLayout(activity)

    val keyboardHeightProvider: KeyboardHeightProvider = KeyboardHeightProvider(activity)

    private val textEditorsLayout: PageContainer = PageContainer(this)

    val textEditorManager: PageHost = TextEditorManager(activity, this, textEditorsLayout)

    private val keyboardDismissLayout = KeyboardDismissLayout(activity)

    val keyboardAccessoryManager = KeyboardAccessoryManager(this, keyboardDismissLayout)

    /**
     * The layer of the page's video elements, over the web view and under its editors; made on
     * the page's first video.
     */
    val videoPlayerContainer: VideoPlayerContainer by lazy {
        VideoPlayerContainer(this).also { addView(it, indexOfChild(textEditorsLayout), LayoutParams(MATCH, MATCH)) }
    }

    /** The layer of the page's live pushers, made on the page's first pusher. */
    private val livePushers = lazy {
        LivePusherContainer(host).also {
            it.attachPageCore(this, host.appConfig)
            addView(it, indexOfChild(textEditorsLayout), LayoutParams(MATCH, MATCH))
        }
    }
    val livePusherContainer: LivePusherContainer by livePushers

    /** The layer of the page's live players, made on the page's first player. */
    val livePlayerContainer: LivePlayerContainer by lazy {
        LivePlayerContainer(this).also { addView(it, indexOfChild(textEditorsLayout), LayoutParams(MATCH, MATCH)) }
    }

    val errorView: ErrorView = ErrorView(activity)

    val toastView: ToastView = ToastView(activity)

    private var htmlWebLayoutCreated = false

    /**
     * The web page the page shows over itself (its web-view element, or its error page); made,
     * hidden, on first use.
     */
    val htmlWebLayout: FinHTMLWebLayout by lazy {
        htmlWebLayoutCreated = true
        FinHTMLWebLayout(host, host.webApisManager, this, null, null).also {
            it.visibility = View.GONE
            addView(it, indexOfChild(errorView), LayoutParams(MATCH, MATCH))
        }
    }

    val htmlWebViewUrl: String?
        get() = if (htmlWebLayoutCreated) htmlWebLayout.webView.url else null

    val htmlWebViewUserAgent: String?
        get() = if (htmlWebLayoutCreated) htmlWebLayout.webView.settings.userAgentString else null

    val currentPageUserAgent: String?
        get() = pageWebView.settings.userAgentString

    private var serviceLoaded = false
    private var packagesLoading = false
    private var pageLoaded = false
    private var domReady = false
    private var error: Error? = null
    private var pullDownRefreshEnabled = false

    init {
        finRefreshLayout.setHeader(DefaultHeader(activity))
        finRefreshLayout.setContent(pageWebView.innerView)
        finRefreshLayout.isEnabled = false
        finRefreshLayout.setOnRefreshListener { sendEvent("onPullDownRefresh", "{}") }
        addView(finRefreshLayout, LayoutParams(MATCH, MATCH))
        addView(textEditorsLayout, LayoutParams(MATCH, MATCH))
        keyboardDismissLayout.visibility = View.GONE
        addView(keyboardDismissLayout, LayoutParams(MATCH, MATCH))
        errorView.visibility = View.GONE
        addView(errorView, LayoutParams(MATCH, MATCH))
        addView(toastView, LayoutParams(MATCH, MATCH))
        (textEditorManager as TextEditorManager).onResume()
    }

    private val pipStateListeners = CopyOnWriteArrayList<PipStateListener>()

    /** Answers the page's camera updates (position, flash, frame size, hiding). */
    internal val cameraCommander: CameraUpdateHandler by lazy { CameraUpdateHandler(this) }

    /** The page's canvases, a layer over its web view made with the first one. */
    val canvasLayout: CanvasLayout by lazy { CanvasLayout(activity).also { it.initWith(this); addWidgetLayer(it) } }

    /** The page's inline camera, a layer over its web view made when the page first places it. */
    val inlineCameraView: InlineCameraView by lazy { InlineCameraView(activity).also { it.attach(this, host.appConfig); addWidgetLayer(it) } }

    /** The page's native maps, a layer over its web view made when the page first places one. */
    val nativeMapContainer: NativeMapContainer by lazy { NativeMapContainer(activity, this).also { addWidgetLayer(it) } }

    /** The page's WebRTC videos, a layer over its web view made with the first one. */
    val webRTCContainerView: WebRTCContainerView by lazy { WebRTCContainerView(activity, this).also { addWidgetLayer(it) } }

    private fun addWidgetLayer(layer: View) {
        addView(layer, indexOfChild(textEditorsLayout), LayoutParams(MATCH, MATCH))
    }

    fun addPipStateListener(listener: PipStateListener) {
        pipStateListeners.addIfAbsent(listener)
    }

    fun removePipStateListener(listener: PipStateListener) {
        pipStateListeners.remove(listener)
    }

    private var pipStateListener: PipStateListener? = null

    /** The page's one replaceable listener (its live pusher's): the one set before is removed. */
    fun setPipStateListener(listener: PipStateListener?) {
        pipStateListener?.let { removePipStateListener(it) }
        pipStateListener = listener?.also { addPipStateListener(it) }
    }

    fun getActivity(): FragmentActivity = activity

    fun getHostContext(): FinContext = host.finContext

    fun getFinAppConfig(): FinAppConfig = host.finAppConfig

    fun getPageCoreId(): Int = pageWebView.viewId

    fun getError(): Error? = error

    fun getPageId(): Int = pageWebView.viewId

    fun isReady(): Boolean = serviceLoaded && domReady

    fun isPageLoaded(): Boolean = pageLoaded

    fun isTabBar(): Boolean = host.appConfig.isTabBarPage(path)

    fun setServiceLoaded(loaded: Boolean) {
        serviceLoaded = loaded
    }

    /**
     * Loads the page: its packages first (through the service), then the page in its web view.
     */
    fun loadContent(openType: String) {
        this.openType = openType
        error = null
        errorView.visibility = View.GONE
        pullDownRefreshEnabled = host.appConfig.isEnablePullDownRefresh(path)
        finRefreshLayout.isEnabled = pullDownRefreshEnabled
        val action = PackageLoadAction(this)
        val context = AsyncContext(WeakReference(this))
        runAsync { action(context) }
    }

    fun onDomReady() {
        domReady = true
        clearLoading()
        sendPageEvent("onDomReady", null)
    }

    fun onPageError() {
        pageLoaded = false
    }

    fun clearLoading() {
        packagesLoading = false
    }

    fun onShow() {
        textEditorManager.onResume()
        sendPageEvent("onShow", null)
        pipStateListeners.forEach { it.onPageShown(openType) }
        if (livePushers.isInitialized()) livePusherContainer.onPageResume()
    }

    fun onHide() {
        textEditorManager.onPause()
        sendPageEvent("onHide", null)
        pipStateListeners.forEach { it.onPageHidden("hide") }
        if (livePushers.isInitialized()) livePusherContainer.onPageHide()
    }

    /** Another page was opened over this one. */
    fun onPush() = pipStateListeners.forEach { it.onPush() }

    /** This page is closed by navigating back from it. */
    fun onPop() = pipStateListeners.forEach { it.onPop() }

    fun onPageDestroy() {
        textEditorManager.onDestroy()
        keyboardAccessoryManager.onDestroy()
        keyboardHeightProvider.dismiss()
        (parent as? ViewGroup)?.removeView(this)
    }

    fun canNavigateBack(): Boolean = onAppRouteEvent != null

    fun navigateBack() {
        onAppRouteEvent?.invoke(openType)
    }

    fun enablePullDownRefresh() {
        pullDownRefreshEnabled = true
        finRefreshLayout.isEnabled = true
    }

    fun disablePullDownRefresh() {
        pullDownRefreshEnabled = false
        if (finRefreshLayout.isRefreshing) {
            finRefreshLayout.stopRefresh()
        }
        finRefreshLayout.isEnabled = false
    }

    fun setPageVisible(visible: Boolean, ids: String?) {
        pageWebView.innerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        sendPageEvent(if (visible) "onPageVisible" else "onPageInvisible", ids)
    }

    fun notifyPageEvent(name: String, param: String?) {
        sendPageEvent(name, param)
    }

    fun onPageScrollTo(scrollId: String) {
        invokeCallback(scrollId, """{"errMsg":"pageScrollTo:ok"}""")
    }

    fun isHtmlWebViewShowing(): Boolean = htmlWebLayoutCreated && htmlWebLayout.isLayoutVisible()

    /**
     * The page's web-view element (insertHTMLWebView, updateHTMLWebView): shown, its src loaded when
     * the src is in the applet's business domains, else the error page saying why;
     * removeHTMLWebView hides it. The page's listener hears each call.
     */
    fun onHTMLWebViewEvent(event: String, param: JSONObject) {
        if (event == "removeHTMLWebView") {
            htmlWebLayout.visibility = View.GONE
        } else {
            htmlWebLayout.visibility = View.VISIBLE
            val src = param.optString("src")
            if (src.isNotEmpty() && src != htmlWebViewUrl) {
                val result = host.finContext.domainChecker?.checkBusiness(src)
                    ?: DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
                if (result == DomainCheckResult.LEGAL) {
                    htmlWebLayout.webView.loadUrl(src)
                } else {
                    htmlWebLayout.renderErrorPage(result)
                }
            }
        }
        sendPageEvent(event, param.toString())
    }

    /**
     * Hands an API result back to the service script that asked for it.
     */
    @JvmOverloads
    fun invokeCallback(callbackId: String?, result: String?, webViewIds: String? = null, callback: android.webkit.ValueCallback<String>? = null) {
        if (callbackId.isNullOrBlank()) {
            return
        }
        FLog.d(TAG, "invokeCallback $callbackId $result ${webViewIds.orEmpty()}")
        appService.jsEngine.invokeServiceCallback(callbackId, result)
        callback?.onReceiveValue(result)
    }

    /**
     * An event of this page for the service script.
     */
    fun sendEvent(event: String, params: String?) {
        appService.sendToServiceJSBridge(event, params, pageWebView.viewId, null)
    }

    fun sendCustomEvent(event: String, params: String?) {
        sendEvent(event, params)
    }

    /**
     * An event for this page's own script.
     */
    fun publishEvent(event: String, params: String?) {
        appService.sendToPageJSBridge(event, params, pageWebView.viewId, null)
    }

    fun postEvent(event: String, params: String?) {
        publishEvent(event, params)
    }

    fun dispatchEvent(event: String, params: String?) {
        publishEvent(event, params)
    }

    private fun sendPageEvent(event: String, param: String?) {
        listener?.handlePageCoreEvent(this, event, param, null)
        listener?.onPageCoreEvent(this, event, param, null)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        finRefreshLayout.isEnabled = enabled && pullDownRefreshEnabled
    }

    companion object {
        private const val TAG = "PageCore"
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

        fun getPackageLoader(pageCore: PageCore): IJSEngine = pageCore.appService.jsEngine

        fun markPackagesLoading(pageCore: PageCore) {
            pageCore.packagesLoading = true
        }

        fun startPackageJsLoad(pageCore: PageCore) {
            FLog.d(TAG, "loading the packages of ${pageCore.path}")
        }

        /**
         * The service holds the page's packages: the page itself loads in its web view.
         */
        fun loadPages(pageCore: PageCore) {
            pageCore.getActivity().runOnUiThread {
                pageCore.packagesLoading = false
                pageCore.pageLoaded = true
                pageCore.pageWebView.loadPage(pageCore.path, pageCore.openType)
            }
        }

        fun sendError(pageCore: PageCore, errorCode: Int, errorMsg: String) {
            val error = Error(errorCode, errorMsg, errorMsg)
            pageCore.error = error
            pageCore.host.appletEvents.finAppletStateManager.enterPageErrorState(pageCore, error)
        }
    }
}
