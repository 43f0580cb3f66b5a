/*
 * Runs a mini-program's logic layer inside a hidden WebView and feeds it package scripts on
 * demand. initWebView must run first: it sets up the bridge, the console, title and
 * request-interception clients, and adds the view. loadServiceHtml or loadServiceHtmlFromSource
 * then loads an HTML page with injected window scripts. Package scripts go in through
 * window.injectHtml, tagged with a UUID callbackId held in injectHtmlRecords. The page's
 * "injectHtmlCallback" event, or a blank result from the injection call, marks those scripts
 * loaded, fires the callback and then retries callbacks parked in pendingInjectPackageJsRecords.
 */
package com.syvonix.lib.applet.service

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.debug.DebugModeChecker
import com.syvonix.lib.applet.internal.packages.PackageManager2
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.toStringList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.PackageFiles
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebViewClient
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Both record maps are read and written from the WebView callbacks and from the load methods
 * without locking, so these are assumed to run on one thread.
 */
class WebViewEngine(appService: AppServiceView) : AbsJSEngine(appService), WebEngine {

    override fun getBridgeTag(): String = "WebViewEngine"

    /**
     * Built on first use and kept hidden; it joins the layout only when initWebView adds it to
     * appService.
     */
    private val serviceWebView: ServiceWebView by lazy {
        ServiceWebView(
            appService.context,
            finAppConfig,
            finAppInfo.isDisableTbs
        ).apply {
            visibility = View.GONE
        }
    }

    /**
     * Empty skeleton page that onEventServiceStart writes over the service HTML file before it is
     * read back and loaded.
     */
    private val serviceHtmlContent: String by lazy {
        "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n</head>\n<body>\n</body>\n</html>\n"
    }

    // key to InjectRecord
    private val injectHtmlRecords: HashMap<String, InjectRecord> by lazy { HashMap<String, InjectRecord>() }

    // key to InjectRecord
    private val pendingInjectPackageJsRecords: HashMap<String, InjectRecord> by lazy {
        HashMap<String, InjectRecord>()
    }

    /**
     * FinWebView subclass whose only change is its log tag; the false constructor argument is
     * passed through unchanged.
     */
    class ServiceWebView(
        context: Context, finAppConfig: FinAppConfig,
        disableTbs: Boolean?
    ) :
        FinWebView(context, finAppConfig, false, disableTbs) {

        override fun tag(): String {
            return "ServiceWebView"
        }
    }

    /**
     * Wraps the page source with the window scripts built by WindowScriptInjector: debug flag,
     * page limit, start params, floating view bounds, user info and app info. If building fails,
     * it returns the input unchanged, so the page still loads without the injected globals.
     */
    private fun handleGameConfigUpdate(paramsString: String): String {
        return try {
            val isEnable = DebugModeChecker.isDebugEnabled(activity, host.finAppConfig, finAppInfo)
            WindowScriptInjector.buildInjectedHtml(
                activity,
                paramsString,
                finAppConfig.uiConfig.isUseNativeLiveComponent,
                null,
                finAppConfig.pageCountLimit,
                isEnable,
                finContext.startParams,
                appConfig,
                (host as? AppHost)?.getFloatingView()?.boundingClientRect(),
                WindowScriptInjector.buildExtUserInfo(host),
                WindowScriptInjector.buildAppInfo(finAppInfo)
            )
        } catch (e: Exception) {
            FLog.e(bridgeTag, "injectJSToHTML error", e)
            paramsString
        }
    }

    /**
     * Runs when the page reports "injectHtmlCallback": it first settles the record named in the
     * payload, then rechecks parked records, which that settlement may have unblocked.
     */
    private fun loadServiceHtmlCallback(paramsString: String?) {
        FLog.d(bridgeTag, "onInjectHtmlCallback $paramsString")
        onEventServiceReady(paramsString)
        onGameServiceReady()
    }

    /**
     * Fires and removes every parked record whose scripts PackageManager now reports as all
     * loaded; the explicit iterator allows removal while looping. Records that are still
     * incomplete stay for a later call.
     */
    private fun onGameServiceReady() {
        FLog.d(bridgeTag, "checkPendingInjectPackageJsRecords start: $pendingInjectPackageJsRecords")
        if (pendingInjectPackageJsRecords.isNotEmpty()) {
            val it: MutableIterator<MutableMap.MutableEntry<String, InjectRecord>> =
                pendingInjectPackageJsRecords.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                val record = entry.value
                if (packageManager.areAllPackageJSsLoaded(record.packageJss)) {
                    record.callback.onReceiveValue(null)
                    it.remove()
                }
            }
        }
        FLog.d(bridgeTag, "checkPendingInjectPackageJsRecords end: $pendingInjectPackageJsRecords")
    }

    /**
     * Evaluates the injection script and watches its result. If the result is null, blank, or a
     * quoted empty string, it waits 200 ms, then marks the scripts loaded, rechecks parked records
     * and calls the callback with null. The same callback can also be fired by onEventServiceReady
     * when the page posts its callbackId.
     */
    private fun injectPackagesJs(packageJss: List<String>, script: String, callback: ValueCallback<String?>) {
        FLog.d(bridgeTag, "injectPackagesJs $script")
        serviceWebView.executeJavaScript(script, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                FLog.d(bridgeTag, "injectPackagesJs $script, $value")
                // Evaluation results come back JSON-quoted, so for example "\"\"" becomes an empty
                // string and counts as blank here.
                val js = value?.removePrefix("\"")?.removeSuffix("\"")
                if (js.isNullOrBlank()) {
                    serviceWebView.postDelayed(object : Runnable {
                        override fun run() {
                            packageManager.onPackageJSLoadCompleted(packageJss)
                            onGameServiceReady()
                            callback.onReceiveValue(null)
                        }
                    }, 200)
                }
            }
        })
    }

    /**
     * The main package is unpacked, so the first page's package scripts can be read.
     */
    private fun isLoadCompleted(): Boolean {
        return packageManager.isUnzipped(packageManager.getAppPackage())
    }

    override fun destroy() {
        serviceWebView.destroy()
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        serviceWebView.executeJavaScript(script, callback)
    }

    /**
     * Bridge name derived from the view id; remote debugging also writes it into document.title.
     */
    override val serviceBridge: String
        get() = "webview:${serviceWebView.viewId}"

    /**
     * Only makes the service view's background transparent; it returns nothing.
     */
    fun isStandaloneVConsoleEnabled() {
        serviceWebView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Expects a JSON payload such as {"callbackId":"<uuid>"}. It returns without effect if the
     * payload is blank or unparsable, if optString yields an empty id for a missing key, or if no
     * record matches. The last case includes an id that was already settled.
     */
    private fun onEventServiceReady(paramsString: String?) {
        FLog.d(bridgeTag, "checkInjectHtmlRecords paramsString: $paramsString")
        if (paramsString.isNullOrBlank()) {
            return
        }
        val params = try {
            JSONObject(paramsString)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return
        val callbackId = params.optString("callbackId")
        if (callbackId.isNullOrBlank()) {
            return
        }
        FLog.d(bridgeTag, "checkInjectHtmlRecords injectHtmlCallbacks: $injectHtmlRecords")
        val injectPackageJsRecord = injectHtmlRecords[callbackId]
        FLog.d(bridgeTag, "checkInjectHtmlRecords serviceInjectPackageJsRecord: $injectPackageJsRecord")
        if (injectPackageJsRecord == null) {
            return
        }
        // Marks the record's scripts loaded and passes the id to the callback, then drops the
        // record so a repeated event is ignored.
        packageManager.onPackageJSLoadCompleted(injectPackageJsRecord.packageJss)
        injectPackageJsRecord.callback.onReceiveValue(callbackId)
        injectHtmlRecords.remove(callbackId)
    }

    /**
     * Returns the text of a file under the mini-program source directory, or null if it cannot be
     * read. Encrypted apps read through PackageFiles; plain apps read the file directly.
     */
    override fun readFileContent(path: String): String? {
        val appVersionDir = appConfig.getMiniAppSourcePath(activity)
        return if (AppletCache.isEncrypted(appConfig.appId)) {
            val bytes = PackageFiles.readBytes(host, path, appVersionDir) ?: return null
            String(bytes)
        } else {
            val serviceHtmlFile = File(appVersionDir, path)
            if (!serviceHtmlFile.exists()) {
                return null
            }
            FileUtils2.readFileContent(serviceHtmlFile)
        }
    }

    /**
     * Must run before any load call, because it attaches the clients and the bridge and adds the
     * view to the layout.
     */
    override fun initWebView() {
        if (finAppInfo.appType == "remoteDebug") {
            finAppInfo.debugInfo.apply {
                RemoteDebugManager.start(activity, host, channelId, url)
            }
        }

        // Clears history, form data and cache so that nothing from an earlier session affects this
        // service page.
        serviceWebView.clearHistory()
        serviceWebView.clearFormData()
        serviceWebView.clearCache(true)
        // In remote debug, the page title is set to serviceBridge; onReceivedTitle restores it
        // whenever the page changes it.
        val isRemoteDebug = host.finAppInfo.appType == "remoteDebug"
        if (isRemoteDebug) {
            serviceWebView.executeJavaScript("document.title = '$serviceBridge'", null)
        }

        // The bridge always goes in; the NativeGlobal interface is added only when the activity is
        // a FinAppHomeActivity.
        serviceWebView.setJSBridge(host, this)
        (activity as? FinAppHomeActivity)?.let { serviceWebView.addJavascriptInterface(NativeGlobal.obtain(it), NativeGlobal.JS_INTERFACE) }
        serviceWebView.setWebChromeClient(object : WebChromeClient() {
            // Only ERROR-level console messages are logged; every message still goes through to
            // the base handler.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                consoleMessage.messageLevel().run {
                    if (this == ConsoleMessage.MessageLevel.ERROR) {
                        FLog.d(
                            bridgeTag,
                            "onConsoleMessage ${consoleMessage.lineNumber()}, $this, ${consoleMessage.message()}, ${consoleMessage.sourceId()}"
                        )
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: IWebView, newProgress: Int) {
                FLog.d(bridgeTag, "onProgressChanged $newProgress")
            }

            override fun onReceivedTitle(webView: IWebView, title: String?) {
                if (isRemoteDebug) {
                    val bridge = serviceBridge
                    if (title != bridge) {
                        webView.executeJavaScript("document.title = '$bridge'", null)
                    }
                }
            }
        })
        serviceWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView, url: String?) {
                // After any page finishes loading, package scripts are injected only for non-game
                // apps whose main package is already unzipped.
                if (isLoadCompleted() && !finAppInfo.isGame) {
                    injectPackageJss()
                }
            }

            // Responses are tried in order: a FinFileResourceUtil resource first, then
            // stream-loaded framework files, then decrypted source files. Anything else falls back
            // to the base client.
            override fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? {
                FLog.d(bridgeTag, "shouldInterceptRequest $url")
                val webResourceResponse = FinFileResourceUtil.getFinFileResource(host, url)
                if (webResourceResponse != null) {
                    return webResourceResponse
                }

                // 开启流加载时拦截框架目录下的资源，加密的小程序拦截源码目录下的资源
                if (url != null) {
                    val frameworkDir = appConfig.getFrameworkDir(activity).absolutePath
                    val miniAppPath = appConfig.getMiniAppSourcePath(activity)
                    val streamLoadEnabled = PackageFiles.isStreamLoadEnabled(finAppInfo, activity)
                    // Framework-directory URLs other than service.html are served from the
                    // stream-load bundle, but only when streaming is enabled and the bundle file
                    // exists and is non-empty.
                    if (url.startsWith(frameworkDir) && !url.endsWith("service.html") && streamLoadEnabled) {
                        val streamLoadFile = appConfig.getStreamLoadFrameworkFile(activity)
                        return if (streamLoadFile.exists() && streamLoadFile.length() > 0) {
                            PackageFiles.loadStreamResponse(activity, url, appConfig)
                        } else {
                            super.shouldInterceptRequest(webView, url)
                        }
                    } else if (url.startsWith(miniAppPath) && AppletCache.isEncrypted(appConfig.appId)) {
                        // Encrypted mini-program source is decrypted and served here instead of
                        // being read raw from disk.
                        return PackageFiles.readResponse(host, url, appConfig)
                    }
                    super.shouldInterceptRequest(webView, url)
                }
                return super.shouldInterceptRequest(webView, url)
            }
        })
        // -1 for both width and height is MATCH_PARENT, although the view stays GONE.
        appService.addView(serviceWebView, -1, -1)
    }

    /**
     * Only "injectHtmlCallback" is handled here; every other event goes to the base engine with
     * its callbackId.
     */
    override fun dispatchEvent(event: String?, data: String?, callbackId: String) {
        when (event) {
            "injectHtmlCallback" -> loadServiceHtmlCallback(data)
            else -> super.dispatchEvent(event, data, callbackId)
        }
    }

    /**
     * Ensures the service HTML file for this store and framework version exists, then overwrites
     * it with the skeleton. It reads the file back, injects the window scripts and loads the
     * result.
     */
    override fun loadServiceHtml() {
        val file = StorageUtil.getServiceHtmlFile(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion
        )
        // The parent directory is created first, because createNewFile needs it.
        if (!file.exists()) {
            if (!file.parentFile?.exists()!!) {
                file.parentFile?.mkdirs()
            }
            file.createNewFile()
        }

        val serviceHtmlPath = file.absolutePath
        onEventServiceStart(serviceHtmlPath)

        val appServiceContent = file.readText()
        val rawData = handleGameConfigUpdate(appServiceContent)

        // The base URL is the file's directory with a trailing separator, so relative URLs in the
        // page resolve against that directory.
        val pathDir = FileUtils2.pathOf(file.parentFile) + File.separator
        serviceWebView.loadDataWithBaseURL(
            pathDir, rawData,
            "text/html", "UTF-8", null
        )
    }

    /**
     * Same load path, but it reads service.html from the mini-program source directory as it is,
     * without writing the skeleton first.
     */
    override fun loadServiceHtmlFromSource() {
        val file = File(appConfig.getMiniAppSourcePath(activity), "service.html")

        val serviceHtmlContent = file.readText()
        val rawData = handleGameConfigUpdate(serviceHtmlContent)

        val pathDir = FileUtils2.pathOf(file.parentFile) + File.separator
        serviceWebView.loadDataWithBaseURL(
            pathDir, rawData,
            "text/html", "UTF-8", null
        )
    }

    private fun onEventServiceStart(serviceHtmlPath: String) {
        File(serviceHtmlPath).writeText(serviceHtmlContent, Charsets.UTF_8)
    }

    /**
     * Marks each script as loading and adds a script tag for it. The first tag is common.app.js
     * when lazy loading is on, or pageframe.js otherwise. Each package's own scripts follow, and
     * scripts that PackageManager already reports complete are skipped. The HTML goes in through
     * injectHtml with a no-op callback.
     */
    override fun injectPackages(packages: List<Package>) {
        val emptyJsList = listOf<String>()
        val srcPath = packageManager.getMiniAppSourceDir()
        val src = FileUtils2.pathOf(srcPath)
        val js = StringBuilder()
        val packageJss: MutableList<String> = mutableListOf()
        if (finAppInfo.isLazyLoading) {
            if (!this.packageManager.isPackageLoadCompleted("common.app.js")) {
                this.packageManager.onPackageJSLoad("common.app.js")
                packageJss.add("common.app.js")
                js.append("<script charset=\"utf-8\" src=\"${src}/common.app.js\" type=\"text/javascript\"></script>\n")
            }
        } else {
            if (!this.packageManager.isPackageLoadCompleted("pageframe.js")) {
                this.packageManager.onPackageJSLoad("pageframe.js")
                packageJss.add("pageframe.js")
                js.append("<script charset=\"utf-8\" src=\"${src}/pageframe.js\" type=\"text/javascript\"></script>\n")
            }
        }

        // Reads each package manifest, decrypted from name plus MANIFEST_FILE_SUFFIX when
        // encrypted, or from the sub-package config JSON otherwise. A package that fails to read
        // or parse adds no scripts.
        val jsListOfPackage = packages.map {
            try {
                val packageObject = if (AppletCache.isEncrypted(appConfig.appId)) {
                    val key = PackageManager2.getEncryptKey()
                    val path = srcPath.absolutePath + File.separator + it.name + StorageUtil.MANIFEST_FILE_SUFFIX
                    val packageBuffer = AppletCache.decrypt(AppletCache.readBytes(path), key)

                    JSONObject(String(packageBuffer))
                } else {
                    val relativePath = PackageManager2.getSubPackageConfigJsonFileName(it)
                    val path = srcPath.toString() + "/" + relativePath
                    JSONObject(File(path).readText())
                }
                // Lazy loading reads the "lazyCodes" array and otherwise "links". For example,
                // ["appservice.app.js","a.js"] becomes [package-specific app service name,
                // "a.js"].
                val key = if (finAppInfo.isLazyLoading) "lazyCodes" else "links"
                val jsList: List<String>? = packageObject.optJSONArray(key)
                    ?.toStringList()?.map { jsPath ->
                        if (jsPath == "appservice.app.js") {
                            PackageManager2.getAppServiceAppJSFileName(it)
                        } else {
                            jsPath
                        }
                    }
                FLog.d(bridgeTag, "loadPackageJs $key : $jsList")
                jsList
            } catch (e: Exception) {
                e.printStackTrace()
                emptyJsList
            } ?: emptyJsList

        }

        // A script listed by two packages is added only once, because onPackageJSLoad runs before
        // the second one is checked.
        jsListOfPackage.flatten().forEach { jsPath ->
            if (!this.packageManager.isPackageLoadCompleted(jsPath)) {
                this.packageManager.onPackageJSLoad(jsPath)
                packageJss.add(jsPath)
                js.append("<script charset=\"utf-8\" src=\"${src}/$jsPath\" type=\"text/javascript\"></script>\n")
            }
        }
        val content: String = js.toString()
        FLog.d(bridgeTag, "injectPackageJss content: $content")
        // If every script was already complete, no injection and no record are created.
        if (content.isNotBlank()) {
            val extraArgMap = JSONObject().put("content", content).toString()
            val callback = ValueCallback<String?> { }
            val callbackId = createInjectHtmlRecord(packageJss, callback)
            injectPackagesJs(
                packageJss,
                "javascript:window.injectHtml(document.head, $extraArgMap, \"$callbackId\")",
                callback
            )
        }
        // Package names are recorded whether or not any script was injected, and names that are
        // null or empty are skipped.
        packages.forEach { pkg ->
            if (pkg.name.isNotEmpty()) {
                this.packageManager.loadedPackageNames.add(pkg.name!!)
            }
        }
    }

    /**
     * Loads the scripts of the given packages and calls callback once they are loaded. An empty
     * script list calls it at once. Scripts that are already complete are filtered out. If nothing
     * new remains, the call either completes or waits as a pending record; otherwise the remaining
     * scripts are injected under a new record.
     */
    override fun loadPackageJs(packages: List<Package>, callback: ValueCallback<String?>) {
        val emptyJsList = listOf<String>()
        val packageManager = packageManager
        val miniAppSourceDir = packageManager.getMiniAppSourceDir()
        val rootPath = FileUtils2.pathOf(miniAppSourceDir)
        val lazyLoading = finAppInfo.isLazyLoading

        val jssListOfPackage = packages.map {
            val jsList: List<String> = try {
                // In the encrypted case this value holds the encryption key and is used only to
                // decrypt; in the plain case it is the manifest file name.
                val packageFileName = if (AppletCache.isEncrypted(appConfig.appId)) {
                    PackageManager2.getEncryptKey()
                } else {
                    PackageManager2.getSubPackageConfigJsonFileName(it)
                }

                val packageJson = if (AppletCache.isEncrypted(appConfig.appId)) {
                    val path = miniAppSourceDir.absolutePath + File.separator + it.name + StorageUtil.MANIFEST_FILE_SUFFIX
                    val packageBuffer = AppletCache.decrypt(AppletCache.readBytes(path), packageFileName)
                    String(packageBuffer)
                } else {
                    File(miniAppSourceDir.toString() + "/" + packageFileName).readText()
                }
                val packageObject = JSONObject(packageJson)
                val key = if (lazyLoading) "lazyCodes" else "links"
                val packageJsList: List<String>? = packageObject.optJSONArray(key)
                    ?.toStringList()?.map { jsPath ->
                        if (jsPath == "appservice.app.js") {
                            PackageManager2.getAppServiceAppJSFileName(it)
                        } else {
                            jsPath
                        }
                    }
                FLog.d(bridgeTag, "loadPackageJs $key : $packageJsList")
                packageJsList
            } catch (e: Exception) {
                e.printStackTrace()
                emptyJsList
            } ?: emptyJsList
            jsList
        }
        val allPackageJss = jssListOfPackage.flatten()
        FLog.d(bridgeTag, "loadPackageJs allPackageJss: $allPackageJss")
        if (allPackageJss.isEmpty()) {
            FLog.d(bridgeTag, "loadPackageJs allPackageJss is empty")
            callback.onReceiveValue(null)
            return
        } else {
            // For example, with [a.js, b.js] where a.js is already complete, only b.js is
            // injected.
            val packageJss = allPackageJss.filter {
                !packageManager.isPackageLoadCompleted(
                    it
                )
            }
            FLog.d(bridgeTag, "loadPackageJs packageJss: $packageJss")
            if (packageJss.isEmpty()) {
                FLog.d(bridgeTag, "loadPackageJs packageJss is empty")
                // Every script passes isPackageLoadCompleted, yet areAllPackageJSsLoaded may still
                // be false. In that case the callback is parked until onGameServiceReady finds
                // them all loaded.
                if (packageManager.areAllPackageJSsLoaded(allPackageJss)) {
                    FLog.d(bridgeTag, "loadPackageJs all packages js is load completed")
                    callback.onReceiveValue(null)
                } else {
                    createPendingInjectPackageJsRecord(allPackageJss, callback)
                }
            } else {
                // Unlike injectPackages, the scripts are reported through onPackageJSLoaded before
                // injection, and the tags carry no type attribute.
                this.packageManager.onPackageJSLoaded(packageJss)
                val content =
                    packageJss.joinToString("\n") { "<script charset=\"utf-8\" src=\"$rootPath/$it\"></script>" }
                FLog.d(bridgeTag, "loadPackageJs content: $content")

                val extraArgMap = JSONObject().put("content", content).toString()
                val callbackId = createInjectHtmlRecord(packageJss, callback)
                injectPackagesJs(
                    packageJss,
                    "javascript:window.injectHtml(document.head, $extraArgMap, \"$callbackId\")",
                    callback
                )
            }
        }
        packages.forEach { pkg ->
            if (pkg.name.isNotEmpty()) {
                packageManager.loadedPackageNames.add(pkg.name!!)
            }
        }
    }

    /**
     * Stores the record under a new random UUID and returns that id; the id is embedded in the
     * injectHtml call and is expected back in the page's callback payload.
     */
    private fun createInjectHtmlRecord(packageJss: List<String>, callback: ValueCallback<String?>): String {
        val id: String = UUID.randomUUID().toString()
        val value = InjectRecord(id, packageJss, callback)
        injectHtmlRecords[id] = value
        FLog.d(bridgeTag, "createInjectHtmlRecord: $value")
        return id
    }

    /**
     * Parked records are keyed by UUID too, but only onGameServiceReady resolves them, by checking
     * load state rather than by id.
     */
    private fun createPendingInjectPackageJsRecord(packageJss: List<String>, callback: ValueCallback<String?>) {
        val id: String = UUID.randomUUID().toString()
        val value = InjectRecord(id, packageJss, callback)
        pendingInjectPackageJsRecords[id] = value
        FLog.d(bridgeTag, "createPendingInjectPackageJsRecord: $value")
    }
}
