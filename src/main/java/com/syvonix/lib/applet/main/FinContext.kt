/*
 * Holds the runtime state of one applet run for a Host, reading app info and config through the
 * host and building the package manager, the WebView manager, the domain and certificate checkers
 * and the launch-timing trace. init() runs first: it starts cold-launch timing, creates
 * performanceManager, copies start params and creates packageManager. setup(reuseEngine) then
 * fixes the WebView data directory suffix and builds domainChecker and webViewManager.
 * onAppHotLaunchStart and onAppLaunchEnd bracket later launches, and getAppLaunchDuration measures
 * from the later start. Writes to appOpenTime and isRunningBackgroundTasks call
 * host.notifyContextChanged.
 */
package com.syvonix.lib.applet.main

import android.os.Build
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiChecker
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.cert.DomainChecker
import com.syvonix.lib.applet.cert.DomainCrtStore
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.internal.packages.PackageManager2
import com.syvonix.lib.applet.performance.PerformanceManagerImpl
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File
import kotlin.math.max

class FinContext(internal val host: Host) {

    companion object {
        private const val TAG = "FinContext"
    }

    internal val activity: FragmentActivity = host.activity

    val okHttpUtil: OkHttpUtil by lazy {
        OkHttpUtil(host)
    }
    var startParams: FinAppInfo.StartParams? = null

    val appConfig: AppConfig
        get() = host.appConfig

    val finAppInfo: FinAppInfo
        get() = host.finAppInfo

    val finAppConfig: FinAppConfig
        get() = host.finAppConfig

    lateinit var packageManager: PackageManager2

    /**
     * Both the cold-start and hot-start setters write this, so each launch start notifies the host
     * once.
     */
    var appOpenTime: Long = 0
        set(value) {
            FLog.d(TAG, "appOpenTime set $value")
            field = value
            host.notifyContextChanged()
        }

    /**
     * These stay 0 until their start is recorded, so getAppLaunchDuration's max picks whichever
     * start happened last.
     */
    private var appColdLaunchStartTime: Long = 0
    private var appHotLaunchStartTime: Long = 0
    private var appLaunchEndTime: Long = 0
    var isAppLaunchDurationRecorded = false

    /**
     * Computed once per context and never reset afterwards. Volatile makes the assigned value
     * visible across threads.
     */
    @Volatile
    private var webViewDataDirectorySuffix: String? = null

    var isRunningBackgroundTasks = false
        set(value) {
            field = value
            host.notifyContextChanged()
        }

    var menuInfo: MenuInfo? = null
    var menuInfoV2: MenuInfo? = null

    lateinit var performanceManager: IAppletPerformanceManager

    var domainChecker: DomainChecker? = null
    var domainCrtChecker: DomainCrtStore? = null
    var onAppRouteStartParams: FinAppInfo.StartParams? = null
    lateinit var apiChecker: ApiChecker

    /**
     * Called only from init(). It replaces performanceManager with a new instance. The
     * "navigation"/"appLaunch" event started here is the one onAppLaunchEnd ends.
     */
    private fun onAppColdLaunchStart() {
        setAppColdLaunchStartTime(
            System.currentTimeMillis()
        )
        isAppLaunchDurationRecorded = false
        performanceManager = PerformanceManagerImpl(host)


        performanceManager.traceEventStart(
            Performance(
                "navigation",
                "appLaunch",
                null,
                appColdLaunchStartTime
            )
        )
    }

    private fun setAppColdLaunchStartTime(startTime: Long) {
        appOpenTime = startTime
        appColdLaunchStartTime = startTime
    }

    private fun setAppHotLaunchStartTime(startTime: Long) {
        appOpenTime = startTime
        appHotLaunchStartTime = startTime
    }

    /**
     * Does nothing below API 28, and later calls keep the suffix already chosen. With reuseEngine
     * true the suffix is still computed and logged but is not passed to
     * WebViewDataDirectoryHelper.
     */
    private fun setWebViewDataDirectorySuffix(reuseEngine: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        if (webViewDataDirectorySuffix == null) {
            // Finstore的名字 + AppId 为 WebViewDirectory 的后缀名
            webViewDataDirectorySuffix =
                host.finAppInfo.finStoreConfig.storeName + host.finAppInfo.appId
            // Falls back to the current time in milliseconds, so the suffix is never blank.
            if (webViewDataDirectorySuffix.isNullOrBlank()) {
                webViewDataDirectorySuffix = System.currentTimeMillis().toString()
            }
            FLog.d(TAG, "webViewDataDirectorySuffix : $webViewDataDirectorySuffix")
            if (!reuseEngine) {
                WebViewDataDirectoryHelper.setDataDirectorySuffix(
                    activity,
                    webViewDataDirectorySuffix,
                    host.finAppConfig.isDisableTbs
                )
            }
        }
    }

    /**
     * Example: a cold start at 1000, a hot start at 5000 and an end at 5600 give max(1000, 5000) =
     * 5000 and a duration of 600.
     */
    fun getAppLaunchDuration(): Long {
        val launchStartTime = max(appColdLaunchStartTime, appHotLaunchStartTime)
        FLog.d(
            TAG,
            "getAppLaunchDuration: $appColdLaunchStartTime, $appHotLaunchStartTime, $launchStartTime"
        )
        return appLaunchEndTime - launchStartTime
    }

    /**
     * Creates performanceManager before anything else, so the launch trace starts as early as the
     * context exists.
     */
    fun init() {
        onAppColdLaunchStart()
        startParams = host.finAppInfo.startParams?.deepCopy()
        packageManager = PackageManager2(activity, host)
    }

    /**
     * For each menu item, dark mode uses darkImage when it is non-blank, otherwise image. Relative
     * paths get apiServer prepended, so "/m/a.png" becomes apiServer + "/m/a.png". Null items and
     * blank paths are skipped.
     */
    fun loadMenuImage(finAppInfo: FinAppInfo, info: MenuInfo?) {
        // Each image is retried on its own, up to 3 times
        fun loadImage(image: String) {
            // Each image has its own counter in this closure, so a failing image is requested at
            // most 4 times: the first try plus 3 retries.
            var retries = 0
            fun load() {
                ImageLoader.get(activity).load(image, object :
                    FileCallback {
                    override fun onLoadSuccess(file: File) {
                        FLog.d(TAG, "loadMenuImage onLoadSuccess")
                    }

                    override fun onLoadFailure() {
                        FLog.d(
                            TAG,
                            "loadMenuImage onLoadFailure : $retries"
                        )
                        if (retries < 3) {
                            retries++
                            load()
                        }
                    }
                })
            }
            load()
        }

        if (info != null) {
            val itemList: List<MenuInfoItem?>? = info.list
            if (itemList != null) {
                for (item in itemList) {
                    var image = if (ThemeModeUtil.getCurrentThemeMode(activity) == "dark") {
                        if(item?.darkImage.isNullOrBlank()){
                            item?.image
                        }else{
                            item?.darkImage
                        }
                    } else {
                        item?.image
                    }
                    if (image != null && image.isNotBlank()) {
                        if (!URLUtil.isNetworkUrl(image)) {
                            image = (finAppInfo.finStoreConfig.apiServer + image)
                        }
                        loadImage(image)
                    }
                }
            }
        }
    }

    fun onAppHotLaunchStart() {
        setAppHotLaunchStartTime(
            System.currentTimeMillis()
        )
        isAppLaunchDurationRecorded = false
    }

    /**
     * Marks the duration as recorded even when success is false. The trace end is sent only on
     * success and only if init() has created performanceManager.
     */
    fun onAppLaunchEnd(success: Boolean, pagePath: String, totalTime: Int?) {
        appLaunchEndTime = System.currentTimeMillis()
        isAppLaunchDurationRecorded = true
        if (success) {
            if (::performanceManager.isInitialized) {
                performanceManager.traceEventEnd(
                    Performance(
                        "navigation",
                        "appLaunch",
                        null,
                        appLaunchEndTime,
                        null,
                        null,
                        AppConfig.getPath(pagePath),
                        null,
                        totalTime,
                        null,
                        null,
                        "appLaunch"
                    )
                )
            }
        }
    }

    /**
     * Does nothing unless groupId is non-empty. It loads the group's default entries, copies each
     * one and replaces its crt with skm.decodeKey's result, passing "" when crt is null. If
     * loadDefault returns null, null is handed on to setDomainCrts.
     */
    fun setDomainCrts() {
        val groupId = host.finAppInfo.groupId
        if (groupId != null && groupId.isNotEmpty()) {
            val skm = SdkCoreHolder.instance
            val storeManager =
                StoreManager.getOrCreateInstance(activity.application)
            val organStore = storeManager.getOrganStore(groupId)
            val domainCrtList = organStore.loadDefault()?.mapTo(ArrayList()) {
                it.deepCopy().apply {
                    crt = skm.decodeKey(crt?:"")
                }
            }
            setDomainCrts(domainCrtList)
        }
    }

    /**
     * Creates the DomainCrtStore on the first call and reuses it afterwards. The list, which may
     * be null, goes straight to updateDomainCrts.
     */
    fun setDomainCrts(domainCrtList: List<DomainCrt>?) {
        if (domainCrtChecker == null) {
            domainCrtChecker = DomainCrtStore()
        }
        domainCrtChecker?.updateDomainCrts(domainCrtList)
    }


    /**
     * Sets the WebView data directory suffix before WebViewManager is built. domainChecker is
     * rebuilt on every call.
     */
    fun setup(reuseEngine: Boolean) {
        setWebViewDataDirectorySuffix(reuseEngine)
        domainChecker = DomainChecker(host, finAppInfo.appRuntimeDomain, false)
        webViewManager = WebViewManager(host)
        webViewManager.prepare(finAppInfo)
    }

    /**
     * Assigned only in setup(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webViewManager: WebViewManager

    /** Downloads the applet's packages from its store, for the package manager. */
    private val appletDownloader: FinAppDownloader by lazy {
        FinAppDownloader(activity.application, finAppConfig, finAppInfo.finStoreConfig)
    }

    /**
     * Returns the same lazily built downloader on every call.
     */
    fun getPackageDownloader(): FinAppDownloader = appletDownloader
}
