package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.debugger.support.FeatureFlags
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.service.j2v8.J2V8Support

/**
 * Service 运行环境的容器，根据运行条件选择 J2V8 或 WebView 引擎执行 JS 代码
 *
 */
@SuppressLint("ViewConstructor")
class AppServiceView(val host: Host) : FrameLayout(host.activity), JSBridgeHost {

    private var serviceReady = false

    /**
     * The engine is chosen once, at construction. J2V8 is used when supported for the main
     * package. The debugger engine is used only for "remoteDebug" apps with the debugger module
     * present. Otherwise WebView is used.
     */
    /** What the service's engine is: the asynchronous V8 engine (J2V8) or a web view. */
    class EngineConfig(private val asyncEngine: Boolean) {
        fun useAsyncEngine(): Boolean = asyncEngine
    }

    fun engineConfig(): EngineConfig = EngineConfig(jsEngine is J2V8AsyncEngine)

    val jsEngine: IJSEngine = if (J2V8Support.isSupported(host.activity, host.finContext.packageManager.getAppPackage())) {
        if (host.finAppInfo.appType == "remoteDebug" && hasDebuggerSupport()) {
            FLog.d("AppService", "create J2V8DebuggerEngine");
            J2V8DebuggerEngine(this)
        } else {
            FLog.d("AppService", "create J2V8AsyncEngine");
            J2V8AsyncEngine(this)
        }
    } else {
        FLog.d("AppService", "create WebViewEngine");
        WebViewEngine(this)
    }
    /**
     * Computed once from the fixed jsEngine, so isJ2V8Engine never changes for this view.
     */
    private val j2v8Enabled: Boolean = jsEngine is J2V8Engine

    /**
     * Kotlin runs initializers in textual order. This block must stay below jsEngine or start()
     * would hit an uninitialized property.
     */
    init {
        jsEngine.start()
    }

    // Touching the class and its static field fails when the debugger module is not on the classpath
    private fun hasDebuggerSupport(): Boolean {
        return try {
            FeatureFlags::class.java
            FeatureFlags.DEBUGGER
            true
        } catch (throwable: Throwable) {
            false
        }
    }

    fun isServiceReady(): Boolean = serviceReady

    fun isJ2V8Engine(): Boolean = j2v8Enabled

    /**
     * Only the WebView engine reloads its service HTML. For J2V8 engines this does nothing.
     */
    fun releaseWebEngine() {
        if (jsEngine is WebViewEngine) {
            jsEngine.loadServiceHtml()
        }
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        jsEngine.executeJavaScript(script, callback)
    }

    override fun sendToServiceJSBridge(event: String?, params: String?, webViewId: Int?, callback: ValueCallback<String>?) {
        super.sendToServiceJSBridge(event, params, webViewId, callback)
    }

    override fun sendToPageJSBridge(event: String?, params: String?, webViewId: Int?, callback: ValueCallback<String>?) {
        super.sendToPageJSBridge(event, params, webViewId, callback)
    }

    override fun findPageWebView(webViewId: Int?): IJSBridgeEventSender? =
        webViewId?.let { host.finContext.webViewManager.findWebView(it) }

    /**
     * The engine is released before the shared engine manager is shut down.
     */
    fun shutdown() {
        jsEngine.release()
        host.appletEvents.finAppletStateManager.enterStoppedState()
    }

    fun pauseWebEngine() {
        (jsEngine as? WebViewEngine)?.apply {
            isStandaloneVConsoleEnabled()
        }
    }

    fun setServiceReady(ready: Boolean) {
        serviceReady = ready
    }

    private var packageJssLoaded = false

    fun isPackageJssLoaded(): Boolean = packageJssLoaded

    /**
     * The first page's package scripts have been handed to the engine (told on the main thread).
     */
    fun onPackageJssLoaded() {
        FLog.d("AppService", "onPackageJssLoaded")
        packageJssLoaded = true
    }

    /**
     * Child views are removed before the engine is destroyed once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        jsEngine.destroy()
    }

    private var serviceLoading = false

    /**
     * A load was asked for and the service has not told it is ready yet.
     */
    fun isServiceLoading(): Boolean = serviceLoading && !serviceReady

    /**
     * Package mode: the framework's service page, into which the packages' scripts are injected.
     * A J2V8 engine runs the scripts from its start, so it has nothing more to load.
     */
    fun loadServiceFromPackage() {
        serviceLoading = true
        (jsEngine as? WebEngine)?.loadServiceHtml()
    }

    /**
     * The applet's own service.html, from its source folder.
     */
    fun loadService() {
        serviceLoading = true
        (jsEngine as? WebEngine)?.loadServiceHtmlFromSource()
    }

    fun readSource(path: String): String? {
        return jsEngine.readSource(path)
    }

    fun loadPackages(packages: List<Package>, valueCallback: ValueCallback<String>) {
        jsEngine.loadPackages(packages, valueCallback)
    }

    companion object {
    }

}
