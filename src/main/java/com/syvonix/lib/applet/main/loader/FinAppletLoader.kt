/*
 * Drives one applet instance inside a host activity, from choosing how to load it, through
 * starting it, to forwarding lifecycle and bridge traffic once it runs. onCreate picks a load path
 * from the local flags or appType and hands off to the load entry; its callbacks (onAppletReady,
 * onDownloadSuccess) reach startApplet, and initApplet then builds the API managers and service
 * view, syncs packages and attaches everything to the host. Lifecycle calls, activity results and
 * bridge messages pass through runOnEvents, which acts only after initApplet has set
 * isAppLaunched. Events given to reportEvent go to the event reporter and the performance tracer,
 * and sync events also advance the state manager.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.ServiceApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.download.FinAppSyncManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.event.EventReporter
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.main.state.FinAppletStateManager
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.model.Error as AppletError
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.DeviceInfo2
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ActivityChecker
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.ignoreNull
import com.syvonix.lib.applet.modules.ext.isNotNullOrBlank
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.parseQuery
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.store.api.StoreApiProvider
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.service.j2v8.J2V8Support
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.webview.TbsChecker
import com.google.gson.JsonObject
import org.json.JSONObject
import org.json.JSONException
import retrofit2.Call as HttpCall
import retrofit2.Callback as HttpCallback
import retrofit2.Response as HttpResponse

/**
 * Reads configuration, app info and the page manager from the host through getters on every
 * access, so it sees values the host replaces later (for example after relaunchApplet); only
 * activity and finContext are captured once at construction.
 */
class FinAppletLoader(private val host: Host) : AppletEvents {

    companion object {
        private const val TAG = "FinAppletLoader"
    }

    private val activity = host.activity

    /**
     * Turns load-entry events into reportEvent calls, leaving apiToken and delay at the interface
     * defaults, so the load steps feed the same tracing and state transitions as events reported
     * directly.
     */
    override val finAppletEventCallback: AppletEventCallback by lazy {
        object : AppletEventCallback {
            override fun onEvent(eventName: String, isSync: Boolean, map: Map<String, Any>?) {
                reportEvent(eventName, isSync = isSync, map = map)
            }
        }
    }

    /**
     * Created on first use, normally by onCreate, and given the shared event callback so download
     * and unzip progress reaches reportEvent.
     */
    val finAppletLoadEntry: AppletLoader by lazy { AppletLoadEntry(activity, host, finAppletEventCallback) }

    val finAppletEventManager: EventReporter by lazy { EventReporter() }

    override val finAppletStateManager: AppletStateManager by lazy { FinAppletStateManager(host) }

    private val finContext = host.finContext

    val appletUpdateManager: AppletUpdateManager by lazy { AppletUpdateManager(host) }

    override val finAppDownloader: FinAppDownloader by lazy {
        // The config getters are read at first access, so the downloader keeps the configuration
        // the host held at that moment.
        FinAppDownloader(activity.application, finAppConfig, finStoreConfig)
    }

    /**
     * Assigned only in initApplet; reading it before the applet has launched throws
     * UninitializedPropertyAccessException, which is why most uses go through runOnEvents.
     */
    override lateinit var apisManager: ApisManager
    /**
     * Created only for applets and components, so it stays null for other app kinds and every use
     * is null-safe.
     */
    private var serviceApiManager: ServiceApisManager? = null
    /**
     * Pairs onAudioInterruptionBegin with onAudioInterruptionEnd, so each is sent once per
     * background/foreground cycle even if stop or start repeats.
     */
    private var audioInterrupted = false
    /**
     * Set in initApplet for every non-offline-web app; offline web apps never get a service view.
     */
    override lateinit var appService: AppServiceView
        private set
    override var isServiceInitialized = false
    override var isAppLaunched = false
    override var started = false
    /**
     * Service-ready parameters that arrived before the service was ready, held until
     * onServiceReady sends them.
     */
    private var pendingServiceReadyParams: String? = null
    /**
     * Set by onServiceStart; onServiceReady hides the loading view only when this is still false,
     * so loading is not hidden a second time.
     */
    private var serviceStarted = false
    /**
     * Limits the remote privacy-setting request to one per loader; it is set as soon as the
     * request is queued, so a failed request is not repeated here.
     */
    private var privacyChecked = false
    /**
     * The last weak-network state sent to the service; checkNetworkChange compares new readings
     * against it.
     */
    private var weakNetwork = DeviceInfo2.isWeakNetwork(activity)
    /**
     * Written by setLoading, possibly from another thread, and read by reuseApplet to tell whether
     * a load is under way.
     */
    @Volatile
    private var loading = false
    @Volatile
    private var launching = false

    /**
     * True for offline web apps, or once the service is initialized and the state manager reports
     * started; foreground and background notices are skipped until then.
     */
    private val isOfflineOrServiceReady: Boolean
        get() = finAppInfo.isOfflineWeb || (isServiceInitialized && finAppletStateManager.getStarted())

    /**
     * Tells the service the app was hung in the background and, on the first such call of a cycle,
     * that audio was interrupted.
     */
    private fun notifyEnterBackground() {
        if (!isOfflineOrServiceReady) {
            return
        }
        runOnEvents({ appletEvents ->
            appletEvents.sendToServiceJSBridge("onAppEnterBackground", "{\"mode\":\"hang\"}", pageManager?.currentViewId())
            if (!audioInterrupted) {
                appletEvents.sendToServiceJSBridge("onAudioInterruptionBegin", "{\"mode\":\"hang\"}", pageManager?.currentViewId())
                audioInterrupted = true
            }
        })
    }

    /**
     * Games get an empty JSON object, other apps the current page path, query and referrer from
     * buildPageParams; appOpenTime is reset only when the notice passes the readiness check.
     */
    private fun notifyEnterForeground() {
        if (!isOfflineOrServiceReady) {
            return
        }
        val data = if (finAppInfo.isGame) {
            JSONObject().toString()
        } else {
            gSon.toJson(buildPageParams())
        }
        runOnEvents({ appletEvents ->
            appletEvents.sendToServiceJSBridge("onAppEnterForeground", data, pageManager?.currentViewId())
            if (audioInterrupted) {
                appletEvents.sendToServiceJSBridge("onAudioInterruptionEnd", JSONObject().toString(), pageManager?.currentViewId())
                audioInterrupted = false
            }
        })
        // reportAppletStart later reads this time as the open time of the current foreground
        // session.
        finContext.appOpenTime = System.currentTimeMillis()
    }

    /**
     * A weak reading is compared at once, while a non-weak reading is confirmed by a second
     * reading before comparing. Example: weakNetwork is true and the first reading is false, so
     * after 600 ms it reads again; if still false, onWeakNetworkChange is sent with the
     * false-state info and weakNetwork becomes false; if that reading is true, nothing is sent.
     */
    private fun checkNetworkChange() {
        var isWeakNetwork = DeviceInfo2.isWeakNetwork(activity)

        // The closure captures the var, so the delayed re-reading assigned below is the value it
        // compares.
        val check = {
            if (weakNetwork != isWeakNetwork) {
                val data = DeviceInfo2.getWeakNetworkInfo(isWeakNetwork)
                FLog.d("onWeakNetworkChange", data.toString())
                sendToServiceJSBridge("onWeakNetworkChange", data.toString())
                weakNetwork = isWeakNetwork
            }
        }

        if (!isWeakNetwork) {
            // 非弱网时延迟600ms后重新检测一次
            MainThreadHandler.get().postDelayed({
                isWeakNetwork = DeviceInfo2.isWeakNetwork(activity)
                check()
            }, 600)
            return
        }
        check()
    }

    /**
     * Runs only in FinAppHomeActivity and only when the process-wide loading callback asks to show
     * its own content; the callback is invoked on the UI thread.
     */
    private fun showCustomContent() {
        if (activity !is FinAppHomeActivity) {
            return
        }
        val callback = FinAppProcessClient.appletLoadingCallback
        if (callback != null && callback.shouldShowCustomContent(finAppInfo)) {
            activity.runOnUiThread {
                callback.showCustomContent(finAppInfo, activity, FinAppProcessClient.AppletCustomContentHandler())
            }
        }
    }

    /**
     * Hiding the loading view is done by telling the state manager to leave its loading state with
     * false.
     */
    private fun hideLoading() {
        finAppletStateManager.enterBackgroundState(false)
    }

    private val appConfig
        get() = host.appConfig

    private val finAppConfig
        get() = host.finAppConfig

    private val finAppInfo
        get() = host.finAppInfo

    private val finStoreConfig
        get() = host.finStoreConfig

    private val frameworkVersionName: String
        get() = finAppInfo.frameworkVersion

    private val pageManager
        get() = host.getPageManager()

    /**
     * Builds the page info sent with onAppEnterForeground; the LinkedHashMap keeps the keys in the
     * order they are put. Example: a current page path "pages/index.html?id=3" yields path
     * "pages/index" and the query parsed from "id=3"; "pages/index.html" alone yields path
     * "pages/index" and a null query, because the blank query is dropped.
     */
    private fun buildPageParams(): Map<String, Any?> {
        val params = LinkedHashMap<String, Any?>()
        val pageCore = pageManager?.getCurrentPage()?.pageCore
        // Without a current page, the path, query and referrer come from the start parameters, and
        // nothing is added if those are null.
        if (pageCore == null) {
            // 页面还未创建时使用启动参数里的页面路径
            if (finAppInfo.startParams != null) {
                params["path"] = finAppInfo.startParams.pageURL
                params["query"] = finAppInfo.startParams.launchParams?.parseQuery()
                params["referrerInfo"] = finAppInfo.startParams?.referrerInfo
            }
        } else {
            val pagePath = pageCore.path
            params["path"] = pagePath.substringBefore("?", pagePath).removeSuffix(".html")
            params["query"] = pagePath.substringAfter("?", "").takeIf { it.isNotBlank() }?.parseQuery()
            if (finAppInfo.startParams?.referrerInfo != null) {
                params["referrerInfo"] = finAppInfo.startParams?.referrerInfo
            }
            // relaunch is added only when a page exists and the host reports a relaunch.
            if (host.isRelaunch) {
                params["relaunch"] = true
            }
        }
        return params
    }

    /**
     * For remote applets (none of the three local flags) with privacySettingType 2, fetches the
     * setting once asynchronously and stores it; with type 1 any stored setting for the appId is
     * deleted; any other type changes nothing.
     */
    private fun syncPrivacySetting() {
        val privacySettingStore = StoreManager.getOrCreateInstance(activity.application).privacySettingStore
        if (!finAppInfo.isLocalApplet && !finAppInfo.isLocalAssetsApplet && !finAppInfo.isLocalInterfaceApplet
                && finAppInfo.privacySettingType == 2 && !privacyChecked) {
            StoreApiProvider.getV1Api().getPrivacySetting(gSon.toJson(finAppInfo.finStoreConfig), finAppInfo.appId)
                    .enqueue(object : HttpCallback<ApiResponse<PrivacySetting>> {
                        override fun onFailure(call: HttpCall<ApiResponse<PrivacySetting>>, t: Throwable) {
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FLog.e(TAG, "getAppletPrivacySetting fail", t)
                        }

                        override fun onResponse(call: HttpCall<ApiResponse<PrivacySetting>>, response: HttpResponse<ApiResponse<PrivacySetting>>) {
                            if (response.isSuccessful()) {
                                // A successful response is cast to its body; only non-null data is
                                // saved, so an empty body leaves the stored setting unchanged.
                                val apiResponse = response.body() as ApiResponse<PrivacySetting>
                                val data = apiResponse.data
                                if (data != null) {
                                    privacySettingStore.save(data)
                                }
                                FLog.d(TAG, "getAppletPrivacySetting success")
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                // The logged reason is the server's errorMsg, or the raw body
                                // error when that message is blank.
                                val apiError = ApiError.convert(response)
                                val errorMsg = apiError.errorMsg
                                FLog.e(TAG, "getAppletPrivacySetting fail",
                                        Throwable(if (errorMsg.isBlank()) apiError.bodyError else errorMsg))
                            }
                        }
                    })
            privacyChecked = true
            return
        }
        if (finAppInfo.privacySettingType == 1) {
            if (privacySettingStore.getById(finAppInfo.appId) != null) {
                privacySettingStore.deleteById(finAppInfo.appId)
            }
        }
    }

    /**
     * Returns the application-wide StoreManager, creating it on first call.
     */
    private fun createDataManager(): StoreManager {
        return StoreManager.getOrCreateInstance(activity.application)
    }

    /**
     * Forwards the result to the applet APIs, service APIs, web APIs and pages, but only after
     * launch; before that it is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        runOnEvents({ appletEvents ->
            appletEvents.apisManager.onActivityResult(requestCode, resultCode, data)
            serviceApiManager?.onActivityResult(requestCode, resultCode, data)
            host.webApisManager.onActivityResult(requestCode, resultCode, data)
            pageManager?.onActivityResult(requestCode, resultCode, data)
        })
    }

    /**
     * Local assets and local applets skip loading and go straight to the local applet state, after
     * giving the custom-content callback its chance; local interface applets use the
     * crypt-or-direct path.
     */
    override fun onCreate() {
        FLog.d(TAG, "onCreate appType=${finAppInfo.appType}")

        if (finAppInfo.isLocalAssetsApplet) {
            FLog.d(TAG, "onCreate isLocalAssetsApplet")
            showCustomContent()
            finAppletStateManager.enterLocalAppletState(finAppInfo.toFinApplet(), finAppletEventCallback)
            return
        }

        if (finAppInfo.isLocalApplet) {
            FLog.d(TAG, "onCreate isLocalApplet")
            showCustomContent()
            finAppletStateManager.enterLocalAppletState(finAppInfo.toFinApplet(), finAppletEventCallback)
            return
        }

        if (finAppInfo.isLocalInterfaceApplet) {
            finAppletLoadEntry.onCryptOrDirectLoad()
            return
        }

        // review and release use the normal load; remoteDebug, development, trial and temporary
        // use the crypt load; any other appType throws IllegalArgumentException from onCreate.
        when (finAppInfo.appType) {
            "remoteDebug" -> finAppletLoadEntry.onCryptLoad()
            "review" -> finAppletLoadEntry.onNormalLoad()
            "development" -> finAppletLoadEntry.onCryptLoad()
            "trial" -> finAppletLoadEntry.onCryptLoad()
            "release" -> finAppletLoadEntry.onNormalLoad()
            "temporary" -> finAppletLoadEntry.onCryptLoad()
            else -> throw IllegalArgumentException("Unknown appType=${finAppInfo.appType}")
        }
    }

    /**
     * The remote-debug session is stopped first; the managers are destroyed only if the applet
     * launched, while the stopped state is entered in every case.
     */
    override fun onDestroy() {
        if (finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.stop()
        }

        runOnEvents({ appletEvents ->
            appletEvents.apisManager.onDestroy()
            serviceApiManager?.onDestroy()
            host.webApisManager.onDestroy()
            pageManager?.onDestroy()
        })

        finAppletStateManager.enterStoppedState()
    }

    override fun onNewIntent(intent: Intent) {
        runOnEvents({ appletEvents ->
            appletEvents.apisManager.onNewIntent(intent)
            serviceApiManager?.onNewIntent(intent)
        })
    }

    override fun onPause() {
        runOnEvents({ appletEvents ->
            appletEvents.apisManager.onPause()
            serviceApiManager?.onPause()
            host.webApisManager.onPause()
        })
    }

    override fun onResume() {
        // Nothing is resumed while the error page is shown, so pages and APIs stay paused behind
        // it.
        if (finAppletStateManager.getCurrentState() is FailureState) {
            return
        }
        runOnEvents({ appletEvents ->
            pageManager?.getPageResumeListener()?.onResume()
            appletEvents.apisManager.onResume()
            serviceApiManager?.onResume()
            host.webApisManager.onResume()
        })
    }

    /**
     * Posted to the main thread, so the failure-state check and the foreground notice run after
     * the current message finishes.
     */
    override fun onStart() {
        MainThreadHandler.get().post {
            if (finAppletStateManager.getCurrentState() is FailureState) {
                return@post
            }
            notifyEnterForeground()
        }
    }

    override fun onStop() {
        notifyEnterBackground()
    }

    /**
     * Only release applets with a non-blank appId that are found in the applet store are counted:
     * numberUsed goes up by one, timeLastUsed becomes now, the store is updated and the use is
     * recorded under the configured userId.
     */
    fun updateUsageStats() {
        if (finAppInfo.appType != "release") {
            return
        }
        val appId = finAppInfo.appId
        if (appId.isNullOrBlank()) {
            // 无法获取应用ID
            return
        }

        // 获取FinAppletCache
        val finAppletCache = createDataManager().appletStore
        val finApplet = createDataManager().appletStore.getApplet(appId, FinAppletType.RELEASE)
        if (finApplet != null) {
            // 更新appletCache
            finApplet.numberUsed = finApplet.numberUsed + 1
            finApplet.timeLastUsed = System.currentTimeMillis()
            finAppletCache.updateLastUsed(finApplet)
            // 获取UsedAppletCache
            val usedMiniAppCache = createDataManager().usedAppletStore
            usedMiniAppCache.recordUsage(finApplet, finAppConfig.userId)
        }
    }

    /**
     * Messages are dropped until the service is initialized, except for offline web apps. Offline
     * web apps send to the page web view's web bridge, games to GameManager with view id 0, others
     * to the service view; two events then also drive load-state bookkeeping.
     */
    override fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        if (!isServiceInitialized && !finAppInfo.isOfflineWeb) {
            FLog.w(TAG, "sendToServiceJSBridge, service not initialized, return event:${event} params:${params} viewId:$viewId")
            return
        }

        runOnEvents({ appletEvents ->
            FLog.d(TAG, "sendToServiceJSBridge event:${event} params:${params} viewId:$viewId")
            if (finAppInfo.isOfflineWeb) {
                (host as AppHost).pageHost?.getPageWebView()?.webView?.run {
                    sendToWebJSBridge(event, params, viewId, callback)
                }
            } else {
                if (finAppInfo.isGame) {
                    GameManager.obtain(activity as FinAppHomeActivity).sendToServiceJSBridge(event, params, 0, callback)
                } else {
                    appletEvents.appService.sendToServiceJSBridge(event, params, viewId, callback)
                }
            }
            when (event) {
                "DOMContentLoaded" -> {
                    FLog.d(TAG, "DOMContentLoaded")
                    // Marks a cold start for the first DOMContentLoaded whose page path contains
                    // the root path. Example: a start pageURL "/pages/home" becomes "pages/home",
                    // so a page at "pages/home.html" enters the page-load state with "cold_start";
                    // a blank or missing pageURL falls back to the config root path.
                    if (!finContext.isAppLaunchDurationRecorded && viewId != null) {
                        val page = pageManager?.getPage(viewId)
                        if (page != null) {
                            val startParams = finContext.startParams
                            val rootPath = if (startParams == null) {
                                appConfig.rootPath
                            } else {
                                startParams.pageURL.ignoreNull().let {
                                    if (it.isBlank()) {
                                        appConfig.rootPath
                                    } else {
                                        it
                                    }
                                }
                            }.let {
                                if (it.startsWith("/")) {
                                    it.substring(1)
                                } else {
                                    it
                                }
                            }

                            val pagePath = page.pagePath
                            if (pagePath.contains(rootPath)) {
                                appletEvents.finAppletStateManager.enterPageLoadState("cold_start", pagePath, page.webViewId)
                            }
                        }
                    }
                }
                "custom_event_PAGE_EVENT" -> {
                    if (!params.isNullOrBlank()) {
                        // The params must be valid JSON; a malformed string makes the JSONObject
                        // constructor throw JSONException out of this method.
                        val evt = JSONObject(params).optJSONObject("data")
                        if ("__DOMReady" == evt?.optString("eventName") && viewId != null) {
                            val pageCore = pageManager?.getPageCore(viewId)
                            if (pageCore != null) {
                                // The DOM-ready flag is set on the page web view before onDomReady
                                // runs, so code reached from onDomReady already sees it.
                                pageCore.pageWebView.domReady = true
                                pageCore.onDomReady()
                                // After 200 ms, a static web view is preloaded if this page's
                                // preload setting is "static", and then the host learns the page
                                // is ready; the path is read when the delay ends.
                                MainThreadHandler.get().postDelayed({
                                    val path = pageCore.path
                                    if (appConfig.getHandleWebViewPreload(path) == "static") {
                                        finContext.webViewManager
                                                .preload(
                                                        finAppInfo,
                                                        "static"
                                                )
                                    }
                                    host.onPageReady(path)
                                }, 200)
                            }
                        }
                    }
                }
            }
        }, {
            // Reached only when the applet has not launched yet, after the initialization check
            // above has passed.
            FLog.w(TAG, "sendToServiceJSBridge not initialized event:${event} params:${params} viewId:$viewId")
        })
    }

    override fun onLaunchCalled() {
        FLog.d(TAG, "onLaunchCalled()")
        // The update manager is driven on the UI thread, as with the other update calls here.
        activity.runOnUiThread { appletUpdateManager.onLaunch() }
    }

    /**
     * Records a timed start event with the applet's identity fields, the store API server, the
     * current time, the open time set by notifyEnterForeground, and the current page path
     * normalized by formatPagePath.
     */
    override fun reportAppletStart() {
        val currentTimeMillis = System.currentTimeMillis()
        val path = formatPagePath(host.getPageEventInfo().pagePath)
        eventRecorder.insertTimedEvent(
                finAppInfo.appId.ignoreNull(),
                finAppInfo.appVersion.ignoreNull(),
                finAppInfo.sequence,
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion.ignoreNull(),
                finAppInfo.groupId.ignoreNull(),
                finStoreConfig.apiServer,
                currentTimeMillis,
                finContext.appOpenTime,
                currentTimeMillis,
                path,
                finAppInfo.from
        )
    }

    /**
     * Hides loading only if onServiceStart has not, sends any parameters stored by
     * onServiceReadyDone, then tells the pages the service is ready.
     */
    override fun onServiceReady() {
        FLog.d(TAG, "onServiceReady()")
        if (!serviceStarted) {
            hideLoading()
        }
        onServiceReadyDone(pendingServiceReadyParams, true)
        pageManager?.onServiceReady()
    }

    override fun finishApplet() {
        host.close()
    }

    /**
     * Marks the service started, so the later onServiceReady does not hide loading again.
     */
    override fun onServiceStart() {
        FLog.d(TAG, "onServiceStart()")
        serviceStarted = true
        hideLoading()
    }

    /**
     * Launches at most once and never for a finishing or destroyed activity. Before Android O,
     * when J2V8 cannot be used but X5 can, launch waits until the main looper is idle; the idle
     * handler returns false, so it runs once.
     */
    private fun startApplet(applet: FinApplet? = null) {
        if (isAppLaunched || ActivityChecker.isFinishingOrDestroyed(activity)) {
            return
        }
        val launch: () -> Unit = launch@{
            if (ActivityChecker.isFinishingOrDestroyed(activity)) {
                return@launch
            }
            // onStart and onResume calls made before launch did nothing, so they are repeated here
            // when the host lifecycle is already at least STARTED or RESUMED.
            initApplet(applet)
            if (host.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                onStart()
            }
            if (host.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                onResume()
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && !J2V8Support.canUseJ2V8(activity, finContext.packageManager.hasPackages)
                && TbsChecker.canUseTbsWithX5(activity, finAppConfig.isDisableTbs, finAppInfo.isDisableTbs)) {
            // Looper.myQueue() is the calling thread's queue; the callers post startApplet to the
            // UI thread, so this is the main queue.
            Looper.myQueue().addIdleHandler {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    launch()
                }
                false
            }
        } else {
            launch()
        }
    }

    /**
     * Updates the update manager with a successful finish, then starts the applet, both on the UI
     * thread.
     */
    override fun onDownloadSuccess(hasDownloadedApplet: Boolean) {
        activity.runOnUiThread {
            appletUpdateManager.onDownloadFinished(hasDownloadedApplet, true)
            startApplet()
        }
    }

    override fun onWebViewEvent(webViewId: String?, event: String?, viewIds: IntArray?, callback: ValueCallback<String>?) {
        pageManager?.onWebViewEvent(webViewId, event, viewIds)
    }

    override fun onWebViewEventSent(pagePath: String?, event: String?, viewIds: IntArray?, callback: ValueCallback<String>?) {
        pageManager?.onWebViewEventSent(pagePath, event, viewIds)
    }

    override fun onDownloadFailure(hasDownloadedApplet: Boolean, errorCode: Int, title: String, message: String) {
        // The error page is shown only when no earlier downloaded version exists; with one, only
        // the update manager is told. A blank message is replaced by the localized download-failed
        // text.
        if (!hasDownloadedApplet) {
            finAppletStateManager.enterErrorPageState(AppletError(errorCode, title, message.ifBlank {
                activity.getString(R.string.fin_applet_service_exception_download_failed)
            }), false)
        }
        activity.runOnUiThread {
            appletUpdateManager.onDownloadFinished(hasDownloadedApplet, false)
        }
    }

    /**
     * Runs the API registered under the event name with the parsed params; when getApi gives null
     * the callback fails. params must be valid JSON, or JSONObject throws.
     */
    override fun reportCallbackEvent(event: String, params: String, callback: ICallback) {
        apisManager.getApi(event)?.invoke(event, JSONObject(params), callback) ?: callback.onFail()
    }

    /**
     * Returns true when this loader can take the new app info through host.relaunchApplet. Nothing
     * is reused unless the current app is offline web, loading, launching or started. Remote
     * applets need the same appType, the same sequence for temporary, remoteDebug and review, the
     * same codeId for trial and development, and a cached download matching the current version,
     * type and md5; local ones need the same version and type.
     */
    override fun reuseApplet(finAppInfo: FinAppInfo): Boolean {
        val curAppInfo = host.finAppInfo
        if (!curAppInfo.isOfflineWeb && !loading && !launching && !finAppletStateManager.getStarted()) {
            return false
        }
        val load = {
            host.relaunchApplet(finAppInfo)
        }
        if (!finAppInfo.isLocalAssetsApplet && !finAppInfo.isLocalApplet) {
            val appType = finAppInfo.appType
            // Example: a running trial applet asked to open the same appId as release returns
            // false here, before any version check.
            if (appType != curAppInfo.appType) {
                // 不支持跨appType的切换
                return false
            }
            if (!finAppInfo.isLocalInterfaceApplet) {
                // 判断临时、真机调试和审核小程序的sequence，不一致时返回false
                if ((finAppInfo.appType == FinAppletType.TEMPORARY.value || finAppInfo.appType == FinAppletType.REMOTE_DEBUG.value || finAppInfo.appType == FinAppletType.REVIEW.value) && finAppInfo.sequence != curAppInfo.sequence) {
                    return false
                }

                // 判断开发和体验小程序codeId，不一致时返回false
                if ((finAppInfo.appType == FinAppletType.TRIAL.value || finAppInfo.appType == FinAppletType.DEVELOPMENT.value) && finAppInfo.codeId != curAppInfo.codeId) {
                    return false
                }
            }

            // A missing cache entry does not block reuse; only a cached entry that differs from
            // the running version, type or md5 does.
            val applet = finAppDownloader.findApplet(curAppInfo.appId, appType)
            if (applet != null && (curAppInfo.appVersion != applet.version || curAppInfo.appType != applet.appletType || curAppInfo.md5 != applet.fileMd5)) {
                // 版本不一致
                return false
            }
            load()
            // started is set only in this remote branch; the local branch relaunches without
            // changing it.
            started = true
            return true
        }
        if (finAppInfo.appVersion == curAppInfo.appVersion && finAppInfo.appType == curAppInfo.appType) {
            load()
            return true
        }
        return false
    }

    /**
     * The order matters: isAppLaunched is set first so runOnEvents calls made from the host hooks
     * go through, and the API managers and service view exist before syncApp and the host attach
     * calls use them.
     */
    private fun initApplet(applet: FinApplet?) {
        FLog.d(TAG, "onCreate")

        isAppLaunched = true
        host.onAppletInit()

        apisManager = ApisManager(host, this, finStoreConfig)
        apisManager.initialize()

        if (finAppInfo.isApplet || finAppInfo.isComponent) {
            serviceApiManager = ServiceApisManager(host, this, finStoreConfig)
            // serviceApiManager exists only for applets and components, yet the non-game,
            // non-offline attach below dereferences it with !!, so that path needs one of those
            // two flags.
            serviceApiManager!!.initialize()
        }

        if (finAppInfo.isGame) {
            GameManager.obtain(activity as FinAppHomeActivity).prepare()
        }

        if (!finAppInfo.isOfflineWeb) {
            appService = AppServiceView(host)
            if (!finAppInfo.isGame) {
                // Games are marked initialized only after their service is attached to an AppHost,
                // so messages sent before then are dropped.
                isServiceInitialized = true
            }
        }

        finContext.setDomainCrts()

        syncApp(applet)

        if (host is AppHost) {
            host.setupViews()
        }

        host.onAppletSync()

        if (finAppInfo.isOfflineWeb) {
            (host as? AppHost)?.attachPageHost(apisManager)
        } else {
            if (finAppInfo.isGame) {
                if (host is AppHost) {
                    host.attachGameService(appService, apisManager)
                    isServiceInitialized = true
                }
            } else {
                host.attachServiceApi(serviceApiManager!!, apisManager, appService)
            }
        }

        // Launch starts only after views are set up and the service and APIs are attached.
        host.startLaunch()
    }

    /**
     * Syncs the applet through FinAppSyncManager. updateApplet applies custom avatar and title
     * overrides to the given applet, saves it and counts the use, but only if an applet was passed
     * and packages exist. showApplet enters the launch state unless the custom-content callback
     * shows its own content.
     */
    private fun syncApp(applet: FinApplet?) {
        FLog.d(TAG, "sync app")
        val updateApplet: () -> Unit = updateApplet@{
            if (ActivityChecker.isFinishingOrDestroyed(activity)) {
                return@updateApplet
            }
            if (applet != null && finContext.packageManager.hasPackages) {
                if (finAppInfo.customAppAvatar.isNotNullOrBlank()) {
                    applet.icon = finAppInfo.customAppAvatar
                }
                if (finAppInfo.customAppTitle.isNotNullOrBlank()) {
                    applet.name = finAppInfo.customAppTitle
                }
                createDataManager().appletStore.updateLastUsed(applet)
                updateUsageStats()
            }
        }
        val showApplet = {
            val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
            if (appletLoadingCallback == null || !appletLoadingCallback.shouldShowCustomContent(finAppInfo)) {
                finAppletStateManager.enterLaunchState()
            }
        }
        FinAppSyncManager().syncApp(host, object : FinSimpleCallback<Any?>() {
            override fun onError(code: Int, error: String?) {
                finAppletStateManager.enterErrorPageState(AppletError(code, "", error.orDefault()), false)
            }

            override fun onProgress(status: Int, info: String?) {
                FLog.d(TAG, "syncApp onProgress")
                // Sync status 103 is reported as the unzip start and 104 as the unzip end, with
                // info parsed as the package size for the performance trace.
                if (status == 103) {
                    reportEvent("unzip_applet_start", isSync = true)
                } else if (status == 104) {
                    reportEvent("unzip_applet_done", isSync = true, map = mapOf("packageSize" to info?.toLong()))
                }
            }

            override fun onSuccess(result: Any?) {
                val hasPackages = finContext.packageManager.hasPackages
                // Offline web apps load their first package before the host loads the web content
                // on the UI thread; without packages the web content loads at once and only the
                // usage count is updated.
                if (finAppInfo.isOfflineWeb) {
                    if (hasPackages) {
                        val packageManager = finContext.packageManager
                        packageManager.getPackage(finAppInfo.packages[0], object : FinSimpleCallback<Package>() {
                            override fun onSuccess(result: Package) {
                                activity.runOnUiThread {
                                    if (ActivityChecker.isFinishingOrDestroyed(activity)) {
                                        return@runOnUiThread
                                    }
                                    (host as AppHost).loadOfflineWeb()
                                }
                                updateApplet()
                            }

                            override fun onError(code: Int, error: String?) {
                                if (ActivityChecker.isFinishingOrDestroyed(activity)) {
                                    return
                                }
                                finAppletStateManager.enterErrorPageState(AppletError(code, "", error.ignoreNull()), false)
                            }
                        })
                    } else {
                        (host as AppHost).loadOfflineWeb()
                        updateUsageStats()
                    }
                    return
                }
                // With the framework present, games wait for their packages before being shown,
                // and a package failure shows the unzip-failed text with the applet wording
                // applied. Other apps are shown at once and updated once packages load. Without
                // the framework the error page shows the framework-load failure.
                if (StorageUtil.isFrameworkExist(activity, finStoreConfig.storeName, frameworkVersionName)) {
                    if (finAppInfo.isGame) {
                        finContext.packageManager.initPackages(object : FinSimpleCallback<List<Package>>() {
                            override fun onSuccess(result: List<Package>) {
                                updateApplet()
                                showApplet()
                            }

                            override fun onError(code: Int, error: String?) {
                                val defaultMessage = activity.getString(R.string.fin_applet_unzip_failed)
                                        .replaceAppletText(finAppConfig.appletText)
                                finAppletStateManager.enterErrorPageState(AppletError(code, "", error ?: defaultMessage), false)
                            }
                        })
                    } else {
                        if (hasPackages) {
                            finContext.packageManager.initPackages(object : FinSimpleCallback<List<Package>>() {
                                override fun onSuccess(result: List<Package>) {
                                    updateApplet()
                                }
                            })
                        }
                        showApplet()
                        if (!hasPackages) {
                            updateUsageStats()
                        }
                    }
                } else {
                    val message = activity.getString(R.string.fin_applet_framework_load_failed)
                    finAppletStateManager.enterErrorPageState(AppletError(13009, "", message), false)
                }
            }
        })
    }

    /**
     * Every forwarding path here depends on this gate: before initApplet sets isAppLaunched the
     * action is skipped and only the optional fallback runs.
     */
    override fun runOnEvents(action: (AppletEvents) -> Unit, ignoreAction: (() -> Unit)?) {
        if (isAppLaunched) {
            action(this)
        } else {
            ignoreAction?.invoke()
        }
    }

    /**
     * Re-checks the weak-network state first, then sends the connection state and type to the
     * service, subject to sendToServiceJSBridge's own initialization check.
     */
    override fun onNetworkStatusChange(isConnected: Boolean, networkType: String) {
        checkNetworkChange()
        val obj = JsonObject().apply {
            addProperty("isConnected", isConnected)
            addProperty("networkType", networkType)
        }
        val data = obj.toString()
        sendToServiceJSBridge("onNetworkStatusChange", data, pageManager?.currentViewId())
    }

    /**
     * Normalizes a page path for the start event. For offline web URLs with the fixed offline
     * prefix, everything before the first "src/" is removed, so ".../x/src/index.html" becomes
     * "src/index.html", and a URL without "src/" becomes empty; other URLs lose their query and
     * then anything from "#" on. A null url gives "".
     */
    private fun formatPagePath(url: String?): String {
        var result = url ?: ""
        if (finAppInfo.isOfflineWeb) {
            if (url.isNotNullOrBlank() && url!!.startsWith("https://offlineweb.example")) {
                // 截取成以src/开头的相对路径
                result = url.substringAfter(url.substringBefore("src/", url), url)
            }
        } else {
            result = result.getPathWithoutQuery().substringBefore("#")
        }
        return result
    }

    override fun onServiceReadyDone(data: String?, callbackAll: Boolean) {
        // callbackAll comes from onServiceReady and sends only the stored parameters, ignoring
        // data, then clears them so they go once.
        if (callbackAll) {
            pendingServiceReadyParams?.let {
                sendToServiceJSBridge("onServiceReadyDone", it, 0)
                pendingServiceReadyParams = null
            }
        } else {
            // A direct call sends at once if the service is ready, with "{}" for null data;
            // otherwise the parameters wait for onServiceReady, and a later call replaces an
            // earlier waiting value.
            if (appService.isServiceReady()) {
                sendToServiceJSBridge("onServiceReadyDone", data ?: "{}", 0)
            } else {
                // 先记录下参数，待onServiceReady时再传递
                pendingServiceReadyParams = data ?: "{}"
            }
        }
    }

    /**
     * The privacy setting is synced before the update manager is told on the UI thread that the
     * applet info finished.
     */
    override fun onPrivacyChecked(requestPrivacy: Boolean, nickNameAuthorization: Boolean) {
        syncPrivacySetting()
        activity.runOnUiThread { appletUpdateManager.onAppletInfoFinished(requestPrivacy, nickNameAuthorization) }
    }

    override fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, errorCode: Int, title: String, message: String) {
        FLog.d(TAG, "onGetAppletInfoFailure errorCode=$errorCode title=${title} message=$message hasDownloadedApplet=$hasDownloadedApplet")
        // The error page is told whether an earlier download exists, and the update manager is
        // told on the UI thread, with hasDownloadedApplet as its first argument.
        finAppletStateManager.enterErrorPageState(AppletError(errorCode, title, message), hasDownloadedApplet)
        activity.runOnUiThread { appletUpdateManager.onAppletInfoFinished(hasDownloadedApplet, false) }
    }

    override fun onAppletReady(finApplet: FinApplet) {
        // startApplet is posted to the UI thread because it may queue an idle handler on the
        // current looper and builds views.
        activity.runOnUiThread { startApplet(finApplet) }
    }

    /**
     * Sets the referrer to the given appId and extraData, using an empty object when extraData is
     * null. Existing start parameters keep their other fields; otherwise new ones are made with
     * only the referrer. fromAppId is read before and written back after, so it ends with its
     * value on entry.
     */
    override fun setAppletStartParams(appId: String, extraData: String?) {
        val fromAppId = finAppInfo.fromAppId
        val referrer = JsonObject().apply {
            addProperty("appId", appId)
            add("extraData", gSon.fromJson(extraData ?: "{}", JsonObject::class.java))
        }

        if (finAppInfo.startParams != null) {
            finAppInfo.startParams?.referrerInfo = referrer
        } else {
            finAppInfo.startParams = FinAppInfo.StartParams(null, null, null, referrer)
        }

        finAppInfo.fromAppId = fromAppId
    }

    /**
     * delay becomes the start time of the traced entry. With an apiToken the event is reported
     * with its package, and the token names the package for download and unzip traces. Each
     * start/done pair shares its entryType and name, only done events carry the size from
     * map["packageSize"], and sync events also move the state machine.
     */
    override fun reportEvent(eventName: String, apiToken: String?, delay: Long, isSync: Boolean, map: Map<String, Any?>?) {
        if (apiToken == null) {
            finAppletEventManager.reportEvent(finAppInfo.appId, eventName, delay)
        } else {
            finAppletEventManager.reportEventWithPackage(finAppInfo.appId, apiToken, eventName, delay)
        }

        val performanceManager = finContext.performanceManager
        val packageSize = map?.get("packageSize") as Long?
        when (eventName) {
            "get_applet_info_start" -> {
                performanceManager.traceEventStart(Performance(
                    entryType = "navigation",
                    name = "appInfo",
                    startTime = delay
                ))
            }
            "get_applet_info_done" -> {
                performanceManager.traceEventEnd(Performance(
                    entryType = "navigation",
                    name = "appInfo",
                    startTime = delay
                ))
            }
            "get_framework_info_start" -> {
                performanceManager.traceEventStart(Performance(
                    entryType = "navigation",
                    name = "frameworkInfo",
                    startTime = delay
                ))
            }
            "get_framework_info_done" -> {
                performanceManager.traceEventEnd(Performance(
                    entryType = "navigation",
                    name = "frameworkInfo",
                    startTime = delay
                ))
            }
            "download_applet_start", "download_sub_package_start" -> {
                performanceManager.traceEventStart(Performance(
                    entryType = "loadPackage",
                    name = "downloadPackage",
                    tag = apiToken,
                    startTime = delay,
                    packageName = apiToken
                ))
            }
            "download_applet_done", "download_sub_package_done" -> {
                performanceManager.traceEventEnd(Performance(
                    entryType = "loadPackage",
                    name = "downloadPackage",
                    tag = apiToken,
                    startTime = delay,
                    packageName = apiToken,
                    size = packageSize
                ))
            }
            "unzip_applet_start", "unzip_sub_package_start" -> {
                performanceManager.traceEventStart(Performance(
                    entryType = "loadPackage",
                    name = "unzipApp",
                    tag = apiToken,
                    startTime = delay,
                    packageName = apiToken
                ))
            }
            "unzip_applet_done", "unzip_sub_package_done" -> {
                performanceManager.traceEventEnd(Performance(
                    entryType = "loadPackage",
                    name = "unzipApp",
                    tag = apiToken,
                    startTime = delay,
                    packageName = apiToken,
                    size = packageSize
                ))
            }
            "download_framework_start" -> {
                performanceManager.traceEventStart(Performance(
                    entryType = "loadPackage",
                    name = "downloadFramework",
                    startTime = delay
                ))
            }
            "download_framework_done" -> {
                performanceManager.traceEventEnd(Performance(
                    entryType = "loadPackage",
                    name = "downloadFramework",
                    startTime = delay,
                    size = packageSize
                ))
            }
            "unzip_framework_start" -> {
                performanceManager.traceEventStart(Performance(
                    entryType = "loadPackage",
                    name = "unzipFramework",
                    startTime = delay
                ))
            }
            "unzip_framework_done" -> {
                performanceManager.traceEventEnd(Performance(
                    entryType = "loadPackage",
                    name = "unzipFramework",
                    startTime = delay,
                    size = packageSize
                ))
            }
            "launch_applet_start" -> {
                performanceManager.traceEventStart(Performance(
                    entryType = "inner",
                    name = "processLaunch",
                    startTime = delay
                ))
            }
            "launch_applet_done" -> {
                performanceManager.traceEventEnd(Performance(
                    entryType = "inner",
                    name = "processLaunch",
                    startTime = delay
                ))
            }
        }
        if (isSync) {
            finAppletStateManager.transitionState(eventName)
        }
    }

    /**
     * Both flags are replaced together; reuseApplet reads them to tell whether a load is in
     * flight.
     */
    override fun setLoading(loading: Boolean, launching: Boolean) {
        this.loading = loading
        this.launching = launching
    }

    override fun setLaunching(launching: Boolean) {
        this.launching = launching
    }

    /**
     * The update is applied on the UI thread.
     */
    override fun applyUpdate() {
        activity.runOnUiThread { appletUpdateManager.applyUpdate() }
    }

    /**
     * A route API of the service (navigateTo, redirectTo, switchTab, reLaunch, navigateBack): the
     * page manager takes its url (navigateBack its delta). Without pages yet, or without an
     * event name, it fails.
     */
    override fun dispatch(event: String?, params: String?, callback: ICallback) {
        val manager = host.getPageManager()
        if (event.isNullOrEmpty() || manager == null) {
            callback.onFail()
            return
        }
        // Blank or malformed params become an empty object, so url is "" and navigateBack's delta
        // is 1. Example: navigateBack with {"delta":2} passes "2" to the page manager; navigateTo
        // passes its url string.
        val args = try {
            JSONObject(if (params.isNullOrBlank()) "{}" else params)
        } catch (e: JSONException) {
            JSONObject()
        }
        val url = if (event == "navigateBack") args.optInt("delta", 1).toString() else args.optString("url")
        manager.callback.onAppRoute(event, url)
        // Success is reported as soon as the route is handed to the page manager, without waiting
        // for the navigation itself.
        callback.onSuccess(null)
    }

    /** The service has started and the applet's configuration is read (AppInitState). */
    override fun onAppInitialized() {
        // Handled as a service start: serviceStarted is set and loading is hidden, so a later
        // onServiceReady skips hiding it again.
        onServiceStart()
    }
}
