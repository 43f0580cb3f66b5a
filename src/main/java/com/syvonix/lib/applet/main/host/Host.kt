package com.syvonix.lib.applet.main.host

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.cert.DomainChecker
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletProcessInfo
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppConfigHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppHomeHolder
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.main.event.FinAppletApiEvent
import com.syvonix.lib.applet.main.event2.EventQueueManager
import com.syvonix.lib.applet.main.loader.AppletEvents
import com.syvonix.lib.applet.main.loader.FinAppletLoader
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.ServiceApisManager
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.page.HostWebView
import com.syvonix.lib.applet.ipc.AppletProcessManager
import com.syvonix.lib.applet.modules.report.model.PageEventInfo
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.service.IJSEngine
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.CookieHelper
import java.util.UUID
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.utils.listeners.OrientationSource
import com.syvonix.lib.applet.utils.listeners.RulerPopupProvider
import com.syvonix.lib.applet.page.BasePage
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.utils.NetworkStateMonitor
import com.syvonix.lib.applet.page.view.CustomKeyboardManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * The runtime of one applet in its container: its configuration, views, service, pages and launch
 * states. AppHost runs it in FinAppHomeActivity, ComponentHost inside another activity's view.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    isSingleProcess: Boolean,
    isPreload: Boolean,
    pagePaths: List<String>?,
    error: Error?
) : HostBase(activity, finAppInfo, isSingleProcess, isPreload, pagePaths, error) {

    /** The SDK settings the applet was started with (the launch intent's "finAppConfig"). */
    override val finAppConfig: FinAppConfig by lazy {
        val json = activity.intent?.getStringExtra("finAppConfig")
        val fromIntent = if (json.isNullOrBlank()) null else try {
            gSon.fromJson(json, FinAppConfig::class.java)
        } catch (e: Exception) {
            FLog.e(TAG, "finAppConfig", e)
            null
        }
        fromIntent ?: FinAppConfigHolder.getConfig() ?: FinAppConfig()
    }

    /** The native component classes the host app names in its settings. */
    val nativeViewClasses: Map<String, String>?
        get() = finAppConfig.nativeViewClasses

    @Volatile
    private var appConfigValue: AppConfig? = null

    override val appConfigOrNull: AppConfig?
        get() = appConfigValue

    /** The applet's own configuration, made from its info on first use and after each update. */
    override val appConfig: AppConfig
        get() = appConfigValue ?: synchronized(this) {
            appConfigValue ?: createAppConfig(finAppInfo).also { appConfigValue = it }
        }

    val finStoreConfig: FinStoreConfig
        get() = finAppInfo.finStoreConfig

    /** The view everything of the applet is shown in: its pages, capsule and loading page. */
    val containerLayout: RelativeLayout by lazy { RelativeLayout(activity) }

    /** This host's id, which the applet's process info carries to the service. */
    val hostId: String = UUID.randomUUID().toString()

    /** The page shown while the applet loads (the cold start sets it). */
    @Volatile
    var loadingPage: IFinAppletLoadingPage? = null

    /** Set when the applet's process was found killed: the next start must begin again. */
    @Volatile
    private var killed = false

    @Volatile
    private var appletInitialized = false

    private val startupState = StartupState()

    private val appletManager = AppletManager()

    private fun createAppConfig(info: FinAppInfo): AppConfig =
        AppConfig(info.appId, info.finStoreConfig.storeName, info.frameworkVersion.orEmpty())

    /** Takes the new info of the same applet; the configuration follows its framework. */
    open fun updateAppInfo(info: FinAppInfo) {
        finAppInfo = info
        finContext.domainChecker = DomainChecker(this, info.appRuntimeDomain, false)
        val old = appConfigValue
        if (old == null || old.appId != info.appId || old.frameworkVersion != info.frameworkVersion.orEmpty()) {
            appConfigValue = createAppConfig(info).also { it.rootPath = old?.rootPath.orEmpty() }
        }
    }

    /** The orientation the applet is shown in (Configuration.ORIENTATION_*), by its container's shape. */
    val screenOrientation: Int
        get() {
            val width = containerLayout.width
            val height = containerLayout.height
            return if (width > 0 && height > 0) {
                if (width > height) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
            } else {
                activity.resources.configuration.orientation
            }
        }

    fun getHostView(): View = containerLayout

    /** Where the applet's pages go: the container layout's content view, once it is inflated. */
    fun getContentLayout(): FrameLayout = containerLayout.findViewById(R.id.content)

    /** The applet runs in the host app's task (not as the root of a task of its own). */
    fun isInHostTask(): Boolean = !activity.isTaskRoot

    /** A start after its home activity's cold start. */
    fun isHotStart(): Boolean = (activity as? FinAppHomeActivity)?.let { FinAppHomeHolder.of(it).isHotStart() } ?: false

    /** Takes the service's session id: a restart of the applet carries it in its intent. */
    fun updateSessionId(sessionId: String?) {
        activity.intent.putExtra("sessionId", sessionId)
    }

    /** The applet's name or avatar changed: the views that show them follow. */
    open fun refreshAppInfo() {
        activity.runOnUiThread { loadingPage?.onAppInfoUpdated() }
    }

    fun getRootLayout(): RelativeLayout = containerLayout

    fun getAppletManager(): AppletManager = appletManager

    fun markKilled(killed: Boolean) {
        this.killed = killed
    }

    /** The runtime has set the applet up (its APIs and service are being made). */
    fun onAppletInit() {
        appletInitialized = true
    }

    /** The applet is running here and can take a new start without being built again. */
    fun isOnline(): Boolean = appletInitialized && !killed

    /** Starts the host once its view is in place: binds the applet service and opens the applet. */
    fun start() {
        onStart()
        appletEvents.finAppletStateManager.enterErrorState(error)
    }

    /**
     * The applet info a restart opens: the given info (JSON) with the page and query asked for as
     * its start params; null when the info cannot be read.
     */
    fun buildRestartAppInfo(finAppInfoJson: String?, pagePath: String?, query: String?): FinAppInfo? {
        if (finAppInfoJson.isNullOrBlank()) return null
        val info = try {
            gSon.fromJson(finAppInfoJson, FinAppInfo::class.java)
        } catch (e: Exception) {
            FLog.e(TAG, "buildRestartAppInfo", e)
            null
        } ?: return null
        if (!pagePath.isNullOrEmpty()) {
            info.startParams = FinAppInfo.StartParams(pagePath, query, info.startParams?.scene, null)
        }
        return info
    }

    abstract fun restartApplet(sessionId: String? = null, pagePath: String? = null, query: String? = null)

    /** Frees what the applet holds in its activity, while the activity still lives. */
    open fun releaseResources() {
        containerLayout.removeAllViews()
    }

    override fun onStart() {
        super.onStart()
        appletEvents.onStart()
    }

    override fun onResume() {
        appletEvents.onResume()
    }

    override fun onPause() {
        appletEvents.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (appletEventsHolder.isInitialized()) {
            appletEvents.onDestroy()
        }
    }

    override fun onBinderDied() {
        FLog.w(TAG, "applet service died: $appId")
    }

    override fun onAidlConnected() {
        FLog.d(TAG, "applet service connected: $appId")
    }

    override fun onAppProcessReady(finAppProcess: AppletProcessInfo) {
        FLog.d(TAG, "applet process ready: ${finAppProcess.appId} pid ${finAppProcess.pid}")
    }

    /** A call from the service runs only when it is meant for this host's applet. */
    override fun runOnAidlProcess(finAppProcess: AppletProcessInfo, block: () -> Unit) {
        if (finAppProcess.appId == appId) {
            block()
        }
    }

    override fun moveTaskToFront() {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        activityManager?.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
    }

    /** Draws the applet's view; flag asks for the whole view, else the part on screen. */
    override fun capturePicture(flag: Boolean, callback: (Bitmap?) -> Unit) {
        val view = containerLayout
        if (view.width <= 0 || view.height <= 0) {
            callback(null)
            return
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        callback(bitmap)
    }

    override fun closeApplet(force: Boolean) {
        activity.runOnUiThread { close() }
    }

    /** Closes the applet's screen. */
    open fun close(noAnim: Boolean = false) {
        onClosed()
        activity.finish()
    }

    /** The applet was closed by its user. */
    fun onClosed() {
        FLog.d(TAG, "onClosed $appId")
    }

    override fun sendEventToService(eventId: String, data: String) {
        sendToServiceJSBridge(eventId, data)
    }

    override fun sendToServiceJSBridge(name: String?, data: String?, id: Int?, callback: ValueCallback<String>?) {
        appletEvents.sendToServiceJSBridge(name, data, id, callback)
    }

    /** Sends an event to the page of the web view id; before the service exists, the callback gets null. */
    override fun sendToWebJSBridge(name: String?, data: String?, id: Int, callback: ValueCallback<String>?) {
        appletEvents.runOnEvents({ it.appService.sendToPageJSBridge(name, data, id, callback) }, {
            callback?.onReceiveValue(null)
        })
    }

    override fun dispatchEvent(eventName: String, jsonData: String?) {
        sendToServiceJSBridge(eventName, jsonData)
    }

    /** Calls one of the applet's APIs (its sync answer) for another process; fails before the launch. */
    override fun callApi(api: String, data: String?, callback: FinSimpleCallback<String>) {
        appletEvents.runOnEvents({ events ->
            val result = events.apisManager.invokeSync(Event(api, data))
            if (result != null) callback.onSuccess(result) else callback.onError(-1, "$api:fail not supported")
        }, {
            callback.onError(-1, "$api:fail applet not launched")
        })
    }

    override fun evaluateJsOnWeb(callback: ValueCallback<String>?) {
        callback?.onReceiveValue(null)
    }

    override fun requestAppState(callback: FinCallback<Any?>?) {
        callback?.onSuccess(null)
    }

    /** The applet's runtime context: its packages, web views, launch times and domain checks. */
    val finContext: FinContext by lazy { FinContext(this) }

    private val appletEventsHolder = lazy<AppletEvents> { FinAppletLoader(this) }

    /** Drives the applet here: its load, states, service, APIs and bridge events. */
    val appletEvents: AppletEvents by appletEventsHolder

    /** The route API events (reLaunch, navigateTo ...), run one at a time. */
    private val apiEventQueue = EventQueueManager()

    private var pageManager: PageManager? = null

    @Volatile
    private var pageReady = false

    /** Whether a new start's info can run in this activity (see onAppInfoChanged). */
    @Volatile
    private var reusable = true

    /** Set once the running applet was relaunched with a new start's info. */
    @Volatile
    var isRelaunch = false
        private set

    /** The applet's pages, once its views are set up. */
    fun getPageManager(): PageManager? = pageManager

    /** The APIs the applet's pages call from their own web views (and from their web-view elements'). */
    internal val webApisManager: WebApisManager by lazy {
        WebApisManager(this, appletEvents, finStoreConfig).also { it.initialize() }
    }

    /** Makes the applet's page manager, once it is initialized: its pages run on the applet's service. */
    open fun setupViews() {
        if (pageManager == null) {
            pageManager = PageManager(this) { path -> HostWebView(activity, this, path, webApisManager, appletEvents.appService) }
        }
    }

    /** The applet was launched again with new info: the views showing it follow, an offline web page reloads. */
    fun reloadView() {
        refreshAppInfo()
        (this as? AppHost)?.reloadPageHost()
    }

    /** The applet's info was synced with its store record: the views showing it follow. */
    fun onAppletSync() {
        refreshAppInfo()
    }

    /** The APIs the applet's service calls (the common ones and the service's own), once attached. */
    var serviceApisManager: ServiceApisManager? = null
        private set

    /** Puts the applet's service in the container (it shows nothing) for its pages and APIs. */
    fun attachServiceApi(serviceApisManager: ServiceApisManager, apisManager: ApisManager, appService: AppServiceView) {
        FLog.d(TAG, "attachServiceApi $appId")
        this.serviceApisManager = serviceApisManager
        if (appService.parent == null) {
            containerLayout.addView(appService, 0, RelativeLayout.LayoutParams(0, 0))
        }
    }

    /**
     * The applet's launch has begun: it must report in within the service timeout. Its launch
     * states (its service, then its first page) start once its files are synced.
     */
    fun startLaunch() {
        appletEvents.finAppletStateManager.startServiceTimeout()
    }

    /** The view of the loading page, while one is shown. */
    fun getLoadingView(): View? = loadingPage

    fun hasLoadingView(): Boolean = loadingPage != null

    /** Whether a page of the applet has become ready (its DOM loaded). */
    fun isPageReady(): Boolean = pageReady

    /**
     * A page has become ready: a route event waiting for that page lets the next one run, and the
     * page-ready listeners hear the orientation the page asks for.
     */
    fun onPageReady(path: String) {
        pageReady = true
        apiEventQueue.cancelEvent(path)
        val page = currentPage as? HostWebView ?: return
        appPageReadyListeners.toList().forEach { it.onAppPageReady(appConfig.getPageOrientation(path), page) }
    }

    /** Told when a page of the applet becomes ready, with the orientation it asks for. */
    interface OnAppPageReadyListener {
        fun onAppPageReady(orientation: String?, appPage: HostWebView)
    }

    private val appPageReadyListeners = mutableListOf<OnAppPageReadyListener>()

    /** Adds a page-ready listener for the life of this host. */
    fun onCloseMessage(listener: OnAppPageReadyListener) {
        appPageReadyListeners.add(listener)
    }

    /** Queues a route API event; callback(true) when it was dropped since another one runs. */
    fun dispatchApiEvent(event: FinAppletApiEvent, callback: ((Boolean) -> Unit)?) {
        activity.runOnUiThread { apiEventQueue.enqueue(event, callback) }
    }

    /** A new start of this applet came with [info]: the running applet takes it, if it can. */
    fun onAppInfoChanged(info: FinAppInfo) {
        reusable = appletEvents.reuseApplet(info)
    }

    fun canReuseActivity(): Boolean = reusable

    /** Relaunches the running applet with a new start's info, at its start page. */
    open fun relaunchApplet(info: FinAppInfo) {
        updateAppInfo(info)
        isRelaunch = true
        finContext.startParams = info.startParams?.deepCopy()
        refreshAppInfo()
    }

    /** The page the applet shows, for the events it reports. */
    open fun getPageEventInfo(): PageEventInfo {
        val pageCore = getPageManager()?.getCurrentPage()?.pageCore
        return PageEventInfo(
            pageCore?.path?.substringBefore("?")?.removeSuffix(".html").orEmpty().ifEmpty { "/" },
            getPageManager()?.currentViewId().toString()
        )
    }

    /**
     * The context's launch facts (open time, background tasks) changed: the service's record of the
     * running applet follows.
     */
    fun notifyContextChanged() {
        val old = AppletProcessManager.getProcessInfo(appId) ?: return
        if (old.hostId != hostId) return
        AppletProcessManager.onAppCreate(
            AppletProcessInfo(
                old.pid, old.taskId, old.hostId, old.codeId, old.appId, old.appType, old.appVersion, old.md5,
                old.storeName, old.frameworkVersion, old.homeLaunch, old.restartProcess, old.fromAppId,
                finContext.isRunningBackgroundTasks, finContext.appOpenTime
            )
        )
    }

    /** What a new start of a running applet asks of it. */
    inner class AppletManager {

        fun getStartupState(): StartupState = startupState

        /** The running applet's info, with the new start's params and path. */
        fun buildAppletInfo(info: FinAppInfo): FinAppInfo {
            val current = gSon.fromJson(gSon.toJson(finAppInfo), FinAppInfo::class.java)
            current.startParams = info.startParams?.deepCopy()
            return current
        }
    }

    /** How the applet's start stands: whether it must begin again, or can carry on. */
    inner class StartupState {

        fun isRestartRequired(): Boolean = killed || loadError

        /** Carries the running applet on with the info it has taken. */
        fun resume() {
            onResume()
        }
    }

    /** Hears the connectivity broadcast for the applet (its cold start registers it). */
    val networkStateMonitor: NetworkStateMonitor by lazy { NetworkStateMonitor() }

    /**
     * Broadcasts for this applet's web views: an event for its service ("event", "params"), or a
     * cookie ("url", "cookie") to set, or the cookies to remove.
     */
    val webViewReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "ACTION_SEND_TO_SERVICE_JS_BRIDGE" -> if (intent.getStringExtra("appId") == appId) {
                        sendToServiceJSBridge(intent.getStringExtra("event"), intent.getStringExtra("params"))
                    }
                    "ACTION_WEB_VIEW_SET_COOKIE.$appId" ->
                        CookieManager.getInstance().setCookie(intent.getStringExtra("url"), intent.getStringExtra("cookie"))
                    "ACTION_WEB_VIEW_REMOVE_COOKIE.$appId" -> CookieHelper().removeAllCookies(null)
                }
            }
        }
    }

    /** The applet runs in its own container activity (not as a component of another screen). */
    val isHomeLaunch: Boolean
        get() = activity is FinAppHomeActivity

    /** The UI mode the applet opens in: its theme is the one a later theme change is told against. */
    fun setUiMode(uiMode: Int) {
        val night = uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        ThemeModeUtil.storeThemeMode(activity, if (night) "dark" else "light")
    }

    /** The engine that runs the applet's service script. */
    val jsEngine: IJSEngine
        get() = appletEvents.appService.jsEngine

    /** The applet's service, as the APIs that depend on its engine ask for it. */
    fun jsRuntime(): AppServiceView = appletEvents.appService

    /** The page the applet shows now (the top of its page stack), once its pages are set up. */
    val currentPage: BasePage?
        get() = getPageManager()?.getCurrentPage()

    private val customKeyboardManager = CustomKeyboardManager()

    /** The custom keyboard of the applet's editors (those that do not use the system's). */
    fun getCustomKeyboardManager(): CustomKeyboardManager = customKeyboardManager

    companion object {
        private const val TAG = "Host"
    }

    /** The applet's vConsole (debug mode only): one view, which the page shown takes in. */
    internal val vConsoleManager: VConsoleManager by lazy { VConsoleManager(this) }

    /** The service has told it is ready (its serviceReady event), before the launch states hear it. */
    open fun onServiceReady() {
        FLog.d(TAG, "onServiceReady $appId")
    }

    /** A start found the applet's page failed to load: the next start begins again (StartupState). */
    @Volatile
    private var loadError = false

    fun setLoadError(loadError: Boolean) {
        this.loadError = loadError
    }

    /** JsApiHandler (canNavigateBack): the page shown has a page to go back to. */
    fun canNavigateBack(): Boolean = currentPage?.canNavigateBack() ?: false

    /** JsApiHandler: a web-view page's route call (navigateTo ...) goes to the service as its event. */
    fun sendToService(event: String, params: String, callback: ICallback) {
        sendToService(event, params, true, callback)
    }

    /**
     * JsApiHandler: the page's call goes to the service now (immediate), or after what the main
     * thread is doing; the page is answered once it is handed on.
     */
    fun sendToService(event: String, params: String, immediate: Boolean, callback: ICallback) {
        val send = Runnable {
            sendToServiceJSBridge(event, params)
            callback.onSuccess(null)
        }
        if (immediate) send.run() else MainThreadHandler.post(send)
    }

    /** The soft keyboard's height over the activity's window, which the game's input bar follows. */
    private val keyboardHeightSource: RulerPopupProvider by lazy {
        RulerPopupProvider(activity).also { provider ->
            provider.show()
            lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
                override fun onDestroy() {
                    provider.dismiss()
                }
            })
        }
    }

    fun getRootView(): OrientationSource = keyboardHeightSource
}
