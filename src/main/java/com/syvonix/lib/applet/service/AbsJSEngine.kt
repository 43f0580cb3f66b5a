/*
 * Base class for the engine that runs an applet's service scripts. Every property reads through
 * the AppServiceView's Host on each access, so the engine holds no copies of config or managers.
 * injectPackageJss resolves the start page to a package, fetches that page's packages off the UI
 * thread, and hands them to the subclass's injectPackages. It then tells the state manager that
 * injection is done, or moves it to an error page if the fetch fails. The two manifest readers
 * return only scripts not already recorded as loaded, and they record what they return. Custom
 * bridge events drive the service-ready and service-start state changes, and a flag on appService
 * makes the ready change happen at most once.
 */
package com.syvonix.lib.applet.service

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.main.AppletController
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.loader.AppletEvents
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.isInvalid
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orDefaultFrom
import com.syvonix.lib.applet.modules.ext.parseViewIds
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.toStringList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.internal.packages.PackageManager2
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import org.json.JSONException
import org.json.JSONObject

abstract class AbsJSEngine(val appService: AppServiceView) : IJSEngine {

    val host: Host = appService.host

    val activity: FragmentActivity
        get() = appService.host.activity

    /**
     * Prefers the host's service-level ApisManager and falls back to the one owned by appletEvents
     * when that is null.
     */
    val apiContext: ApisManager
        get() = host.serviceApisManager ?: host.appletEvents.apisManager

    val appConfig: AppConfig get() = host.appConfig

    val finAppConfig: FinAppConfig get() = host.finAppConfig

    val finAppInfo: FinAppInfo get() = host.finAppInfo

    val engineManager: AppletStateManager
        get() = host.appletEvents.finAppletStateManager

    val finContext: FinContext get() = host.finContext

    val packageManager: PackageManager2
        get() = finContext.packageManager

    val webViewManager: WebViewManager
        get() = finContext.webViewManager

    abstract fun injectPackages(packages: List<Package>)

    private val serviceBridge: AppletEvents
        get() = host.appletEvents

    /**
     * Games skip this path entirely. Example: rootPath "main" with start pageURL "pages/a" looks
     * up "/pages/a". If no package owns that path, the app package is used with its first
     * non-blank page, taken as written. If there is no such page, "/main" is used. A null pack is
     * kept so that a failure can be reported as page-not-found.
     */
    fun injectPackageJss() {
        if (finAppInfo.isGame) {
            FLog.d(TAG, "injectPackageJss is game return")
            return
        }

        val path = "/" + appConfig.rootPath
        var currentPageURL = path
        val startParams = finAppInfo.startParams
        FLog.d(TAG, "injectPackageJss startParams : $startParams")
        if (startParams != null) {
            startParams.pageURL?.takeIf {
                !it.isBlank()
            }?.let { currentPageURL = "/" + it }
        }
        val packageManager = packageManager
        var pack: Package? = packageManager.findPackageByPath(currentPageURL)
        if (pack == null) {
            pack = packageManager.getAppPackage()
            currentPageURL = pack?.pages?.firstOrNull { !it.isNullOrBlank() }.orDefaultFrom { path }
        }

        FLog.d(TAG, "injectPackageJss path : $currentPageURL, pack : $pack")

        // The success callback drops the result once the activity is invalid. Otherwise it posts
        // onPackageJssLoaded to the UI thread, injects on the callback's own thread, and only then
        // reports onPackagesInjected.
        runAsync {
            packageManager.getPackagesByPath(currentPageURL, object : FinSimpleCallback<List<Package>>() {

                override fun onSuccess(result: List<Package>) {
                    FLog.d(TAG, "injectPackageJss getPackages result : $result")
                    if (activity.isInvalid()) {
                        return
                    }
                    activity.runOnUiThread { appService.onPackageJssLoaded() }
                    injectPackages(result)
                    engineManager.onPackagesInjected()
                }

                override fun onError(code: Int, message: String?) {
                    FLog.e(TAG, "getPageFile onError $code, $message")
                    // Validity is checked again on the UI thread because the activity may close
                    // between the callback and the posted block.
                    activity.runOnUiThread {
                        if (activity.isInvalid()) {
                            return@runOnUiThread
                        }
                        onGetPackageFailed(currentPageURL, pack, code, message)
                    }
                }
            })
        }
    }

    override fun handleCustomEvent(
            event: String?,
            params: String?,
            viewIds: String?
    ) {
        // The vConsole (a game's standalone one, or the one the pages of a debug applet hold) sees
        // every custom event first. An event it handles never reaches the dispatch below.
        if ((useStandaloneVConsole || host.currentPage?.vConsoleEnabled == true) &&
            host.vConsoleManager.handleBridgeEvent(event, params, viewIds)
        ) {
            return
        }

        // Names without a case here go to the page layer, the same way sendToPageBridge forwards
        // them.
        when (event) {
            ON_LAUNCH_CALLED -> serviceBridge.onLaunchCalled()
            CUSTOM_EVENT_LOG -> FLog.d(TAG, params)
            CUSTOM_EVENT_SERVICE_READY -> onEventServiceReady(params)
            CUSTOM_EVENT_GAME_SERVICE_READY -> onGameServiceReady()
            CUSTOM_EVENT_SERVICE_START -> onEventServiceStart(params)
            CUSTOM_EVENT_GAME_CONFIG_UPDATE -> handleGameConfigUpdate(params)
            else -> serviceBridge.onWebViewEvent(params, event, viewIds.parseViewIds(), null)
        }
    }

    /**
     * The isServiceReady guard makes a repeated ready event a no-op, so host.onServiceReady and
     * the state change run only once per service.
     */
    private fun onEventServiceReady(params: String?) {
        FLog.d(TAG, "onEventServiceReady params=$params")
        if (!appService.isServiceReady()) {
            appService.setServiceReady(true)
            host.onServiceReady()
            engineManager.enterServiceBridgeState(serviceBridge, params)

            // Only remote-debug applets on a WebViewEngine reconnect the debug runtime, using the
            // engine's own bridge.
            if (this is WebViewEngine && finAppInfo.appType == "remoteDebug") {
                RemoteDebugManager.reconnectRuntime((this as WebEngine).serviceBridge)
            }
        }
    }

    private fun onEventServiceStart(params: String?) {
        FLog.d(TAG, "onEventServiceStart params=$params")
        engineManager.enterServiceState(serviceBridge, params)
    }

    /**
     * Shares the ready flag with onEventServiceReady but makes no state-manager change. It only
     * notifies the controller, and it assumes the activity is a FinAppHomeActivity.
     */
    private fun onGameServiceReady() {
        if (!appService.isServiceReady()) {
            appService.setServiceReady(true)
            AppletController.get(activity as FinAppHomeActivity).onGameServiceReady()
        }
    }

    private fun onGetPackageFailed(
            path: String?,
            pack: Package?,
            code: Int,
            message: String?
    ) {
        FLog.d(TAG, "onGetPackageFailed $path, $pack")
        // pack is null only when neither the start path nor the app package resolved, so the
        // fallback text is page-not-found. Otherwise it describes a subpackage download failure.
        // The callback's message is used when present.
        if (pack == null) {
            val defValue = activity.getString(R.string.fin_applet_page_not_found)
            engineManager.enterErrorPageState(
                Error(
                    code,
                    "",
                    message.orDefault(defValue)
                ), false
            )
        } else {
            val errorMessage = message.orDefault(activity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault())
            engineManager.enterErrorPageState(
                Error(
                        code,
                        "",
                        errorMessage
                ),
                false
            )
        }
    }

    /**
     * Reads each package's plain JSON manifest and takes "lazyCodes" when lazy loading is on, else
     * "links". A bare "appservice.app.js" entry becomes the package-specific file name before
     * filtering. Example: links [x.js, appservice.app.js] with x.js already loaded yields only
     * that package's app-service name. A package whose manifest can't be read or parsed
     * contributes an empty list and the loop continues. Output keeps package order.
     */
    fun getPackageJSs(packages: List<Package>): List<String> {
        val packageManager = packageManager
        val sourceDir = packageManager.getMiniAppSourceDir()
        val isLazyLoading = finAppInfo.isLazyLoading
        
        val tempList = ArrayList<List<String>>(packages.size)
        
        for (pack in packages) {
            val finalPathList = try {
                val appServiceFileName = PackageManager2.getSubPackageConfigJsonFileName(pack)
                val source = File("$sourceDir/$appServiceFileName").readText()
                val sourceJson = JSONObject(source)
                val manifestField = if (isLazyLoading) "lazyCodes" else "links"
                val pathList = sourceJson.optJSONArray(manifestField)?.toStringList()
                    ?.map {
                        // appservice.app.js is replaced by the package's own app service path
                        if (it == "appservice.app.js") {
                            PackageManager2.getAppServiceAppJSFileName(pack)
                        } else {
                            it
                        }
                    }
                    ?.filter {
                        !packageManager.isPackageLoadCompleted(it)
                    }

                FLog.d(TAG, "getPackageJSs $manifestField : $pathList")
                // Recording here makes a later call for an overlapping package set skip these
                // scripts.
                packageManager.onPackageJSLoadCompleted(pathList)
                pack.name?.let {
                    packageManager.loadedPackageNames.add(it)
                }
                pathList ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
            tempList.add(finalPathList)
        }

        return tempList.flatten()
    }

    /**
     * Stream-load variant. The manifest is stored encrypted as "<pack.name><MANIFEST_FILE_SUFFIX>"
     * and decrypted with PackageManager2.getEncryptKey. The result is keyed by package name, so a
     * package with a null name is filtered and recorded but absent from the map. A package that
     * throws is left out entirely, not mapped to an empty list.
     */
    fun getPackageJssForStreamLoad(packages: List<Package>): Map<String, List<String>> {
        val packageManager = packageManager
        val miniAppSourceDir = packageManager.getMiniAppSourceDir()
        val isLazyLoading = finAppInfo.isLazyLoading
        
        val tempMap = HashMap<String, List<String>>()

        for (pack in packages) {
            try {
                val fileName = PackageManager2.getEncryptKey()

                val filePath = "${miniAppSourceDir.absolutePath}${File.separator}${pack.name}${StorageUtil.MANIFEST_FILE_SUFFIX}"

                val fileContents = AppletCache.decrypt(AppletCache.readFile(filePath), fileName)
                val source = String(fileContents)
                val sourceJson = JSONObject(source)
                val manifestField = if (isLazyLoading) "lazyCodes" else "links"
                val pathList = sourceJson.optJSONArray(manifestField)?.toStringList()
                    ?.filter {
                        // Entries ending in appservice.app.js are tracked under
                        // "<pack.name>_<entry>". Example: pack "sub1" checks
                        // "sub1_appservice.app.js", so each package's app-service script counts
                        // separately.
                        if (it.endsWith("appservice.app.js", false)) {
                            !packageManager.isPackageLoadCompleted(pack.name + "_" + it)
                        } else {
                            !packageManager.isPackageLoadCompleted(it)
                        }
                    }

                FLog.d(TAG, "getPackageJssForStreamLoad $manifestField : $pathList")
                pathList?.let {
                    /**
                     * 当分包JS中有包含appservice.app.js时，key值带上pack.name
                     */
                    if (it.contains("appservice.app.js")) {
                        // The returned list keeps the bare names, and only the loaded-set records
                        // carry the package prefix.
                        packageManager.onPackageJSLoadCompleted(it.map { js -> if (js.endsWith("appservice.app.js")) pack.name + "_" + js else js })
                    } else {
                        packageManager.onPackageJSLoadCompleted(it)
                    }
                }
                pack.name?.let {
                    tempMap[it] = pathList ?: emptyList()
                    packageManager.loadedPackageNames.add(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return tempMap
    }

    /**
     * A null payload is ignored, and a non-null one goes to the controller unparsed.
     */
    private fun handleGameConfigUpdate(data: String?) {
        data?.let {
            AppletController.get(activity as FinAppHomeActivity).updateGameConfig(it)
        }
    }

    override fun invokeServiceCallback(callbackId: String?, data: String?) {
        // Both arguments are spliced in verbatim with no quoting, so data must already be a JS
        // expression. Example: callbackId 5 and data {"a":1} give
        // invokeCallbackHandler(5,{"a":1}).
        val script = String.format("javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)", callbackId, data)
        evaluateJavascript(script)
    }

    override fun sendToPageBridge(event: String?, params: String?, viewIds: String?) {
        serviceBridge.onWebViewEvent(params, event, viewIds.parseViewIds(), null)
    }

    /**
     * Blocks the caller until the ApisManager returns a result, and can throw InterruptedException
     * or JSONException.
     */
    @Throws(InterruptedException::class, JSONException::class)
    override fun sendSyncEvent(
            event: String?,
            params: String?
    ): String? {
        return apiContext.invokeSync(Event(event, params))
    }

    override fun dispatchEvent(
            event: String?,
            params: String?,
            callbackId: String
    ) {
        // "applyUpdate" is handled by the bridge directly and never reaches the ApisManager. Every
        // other event runs asynchronously with this engine as the callback target.
        if ("applyUpdate" == event) {
            serviceBridge.applyUpdate()
        } else {
            apiContext.invokeAsync(Event(event, params, callbackId), this)
        }
    }

    /**
     * Evaluated on the first access, which comes when a custom event arrives, and then cached for
     * the life of the engine.
     */
    private val useStandaloneVConsole: Boolean by lazy {
        VConsoleManager.helper.isStandaloneEnabled(activity, host)
    }

    /**
     * handleCustomEvent compares incoming event names against these exact strings.
     */
    companion object {
        private const val TAG = "AbsJSEngine"
        private const val CUSTOM_EVENT_LOG = "custom_event_H5_LOG_MSG"
        private const val CUSTOM_EVENT_SERVICE_READY = "custom_event_serviceReady"
        private const val CUSTOM_EVENT_SERVICE_START = "custom_event_serviceStart"
        private const val CUSTOM_EVENT_GAME_SERVICE_READY = "custom_event_gameServiceReady"
        private const val CUSTOM_EVENT_GAME_CONFIG_UPDATE = "custom_event_gameConfigUpdate"
        private const val ON_LAUNCH_CALLED = "custom_event_onLaunchCalled"
    }

}
