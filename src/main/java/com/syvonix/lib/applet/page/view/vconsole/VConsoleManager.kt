/*
 * Runs the applet's debug console overlay. It decides whether the console is available (debug mode
 * on and a console.js found), owns a VConsoleView whose floating button opens it, and loads
 * console.js into a web view on the first tap. Messages from console.js go to the service bridge
 * tagged with the console's view id. Service events come back through handleBridgeEvent, which
 * relays them and reveals the console on the first custom_event_initLogs. Insets are recomputed
 * from the current page's tab bar, navigationStyle, orientation and status bar whenever showView,
 * setNavigationStyle or onOrientationChanged runs.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.content.Context
import android.content.res.Configuration
import android.view.View

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.debug.DebugModeChecker
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.parseViewIds
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.HostWebView
import com.syvonix.lib.applet.utils.PackageFiles
import com.syvonix.lib.applet.utils.StorageUtil

import java.io.File

import org.json.JSONObject

internal class VConsoleManager(private val host: Host) {

    companion object helper {

        /**
         * Both conditions must hold: debug mode for this app's config and info, then a console
         * script; the debug check runs first, so no file lookup happens when it fails.
         */
        fun isEnabled(context: Context, host: Host): Boolean {
            val finAppConfig = host.finAppConfig
            val finAppInfo = host.finAppInfo
            return DebugModeChecker.isDebugEnabled(
                context,
                finAppConfig,
                finAppInfo
            ) && hasConsoleScript(context, finAppInfo)
        }

        /**
         * A game has no pages to hold the console, so its console stands on its own.
         */
        fun isStandaloneEnabled(context: Context, host: Host): Boolean =
            host.finAppInfo.isGame && isEnabled(context, host)

        /**
         * Checks for console.js directly in the framework directory for this store and framework
         * version, and falls back to /script/console.js inside the app package.
         */
        private fun hasConsoleScript(context: Context, info: FinAppInfo): Boolean {
            val scriptFile = File(getFrameworkPath(context, info) + "console.js")
            return scriptFile.isFile || PackageFiles.hasFile(info, context, "/script/console.js")
        }

        /**
         * The trailing separator lets callers append a file name directly, as hasConsoleScript and
         * loadConsoleJs do.
         */
        private fun getFrameworkPath(context: Context, finAppInfo: FinAppInfo): String {
            return StorageUtil.getFrameworkDir(
                context,
                finAppInfo.finStoreConfig.storeName,
                finAppInfo.frameworkVersion
            ).absolutePath + File.separator
        }
    }

    private val activity = host.activity
    /**
     * Set on the first custom_event_initLogs so later init events do not call sendInitLogs again.
     */
    private var consoleInitialized = false
    /**
     * Set by showView and never cleared here, so restoreVisibility brings the overlay back even
     * after hideView.
     */
    private var visible = false
    /**
     * The overlay stays GONE until showView; in component hosts the button sits flush with the
     * bottom edge.
     */
    private val vConsoleView = VConsoleView(host).apply {
        visibility = View.GONE
        if (host.isComponent) {
            vConsoleBtnMarginBottom = 0
        }
        vConsoleBtn.setOnClickListener {
            show()
        }
    }
    /**
     * Read once; 0 when the host is not an AppHost or has no floating view.
     */
    private val navigationBarHeight by lazy {
        (host as? AppHost)?.getFloatingView()?.getNavigationBarHeight() ?: 0
    }
    /**
     * Bridge given to the console web view; calls from console.js arrive here through publish or
     * invoke.
     */
    private val jsBridgeListener = object : BaseJSBridge() {

        override fun getBridgeTag() = "VConsoleManager"

        override fun publish(event: String?, param: String?, callbackId: String?) {
            val r = if (param == null || param == "undefined") "{}" else param
            // Tagging with the console's viewId lets the replies come back through
            // handleBridgeEvent.
            vConsoleView.vConsoleWebView?.let {
                host.sendToServiceJSBridge(
                    event,
                    r,
                    it.viewId
                )
            }
        }

        override fun invoke(event: String?, param: String?, callbackId: String) {
            // Only hideVConsole is acted on; other events and the callbackId are ignored.
            if (event == "hideVConsole") {
                hide()
            }
        }
    }

    /**
     * "default" and "custom" pick branches in updateLayout; any other value takes the portrait
     * status-bar fallback.
     */
    private var navigationStyle = "default"

    private fun resolveNavigationBarHeight(): Int {
        return navigationBarHeight
    }

    /**
     * The first show only creates the web view and loads console.js. The view stays GONE until the
     * service sends the console custom_event_initLogs, which reaches sendInitLogs through
     * handleBridgeEvent.
     * Later shows reveal it at once.
     */
    private fun show() {
        FLog.i("VConsoleManager", "show")
        // Hidden in both branches; hide makes it visible again.
        vConsoleView.vConsoleBtn.visibility = View.GONE
        if (vConsoleView.vConsoleWebView == null) {
            vConsoleView.createWebView().setJSBridge(host, jsBridgeListener)
            loadConsoleJs()
        } else {
            sendInitLogs()
        }
    }

    private fun sendInitLogs() {
        vConsoleView.vConsoleWebView?.visibility = View.VISIBLE

        val method = JSONObject().run {
            put("method", "show")
            toString()
        }
        sendEventToConsole(
            "onVConsoleEvent",
            method
        )
    }

    /**
     * Games always get zero insets. For pages, the work is posted to the current page so tab bar
     * heights are read after layout, and nothing happens when there is no current page.
     */
    private fun updateLayout(orientation: Int, animate: Boolean) {
        if (host.finAppInfo.isGame) {
            vConsoleView.updateInsets(0, 0, true)
            return
        }
        val page = host.getPageManager()?.getCurrentPage()
        page?.post {
            if (host.isComponent) {
                vConsoleView.updateInsets(0, 0, animate)
                return@post
            }
            // A tab bar at the top moves its height from top to bottom, e.g. a 50px top tab bar
            // gives bottom 50, top 0.
            val isFullscreen = page is HostWebView && page.isTabBarAtTop()
            var bottom = 0
            var top = if (page is HostWebView) page.getRealTabBarHeight() else 0

            if (isFullscreen) {
                bottom = top
                top = 0
            }
            when (navigationStyle) {
                "default" -> {
                    vConsoleView.updateInsets(bottom, top, animate)
                    return@post
                }
                "custom" -> {
                    if (!isFullscreen) {
                        // When not fullscreen, custom style replaces bottom with the navigation
                        // bar height plus the status bar in portrait, e.g. 44 + 24 gives bottom
                        // 68.
                        bottom = resolveNavigationBarHeight()
                    }
                    if (orientation == Configuration.ORIENTATION_PORTRAIT && !isFullscreen) {
                        bottom += activity.getStatusBarHeightInPixel()
                    }
                    vConsoleView.updateInsets(bottom, top, animate)
                    return@post
                }
            }
            // Fallback style in portrait keeps bottom at least the status bar height, e.g. 0
            // becomes 24 when not fullscreen, while a fullscreen bottom of 50 stays 50.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                val statusBarHeight = activity.getStatusBarHeightInPixel()
                if (!isFullscreen) {
                    bottom += statusBarHeight
                }
                bottom = bottom.coerceAtLeast(statusBarHeight)
            }
            vConsoleView.updateInsets(bottom, top, animate)
        }
    }

    /**
     * Does nothing until the web view has been created.
     */
    private fun sendEventToConsole(event: String?, params: String?) {
        vConsoleView.vConsoleWebView?.sendToWebJSBridge(event, params)
    }

    private fun hide() {
        FLog.i("VConsoleManager", "hide")
        vConsoleView.vConsoleBtn.visibility = View.VISIBLE
        vConsoleView.vConsoleWebView?.visibility = View.GONE
    }

    private fun loadConsoleJs() {
        FLog.d("VConsoleManager", "loadConsoleJs")
        // The framework directory is the base URL, so the page's relative src "console.js" loads
        // from there.
        val baseUrl = "file://${getFrameworkPath(activity, host.finAppInfo)}"
        vConsoleView.vConsoleWebView?.loadDataWithBaseURL(
            baseUrl,
            """<!DOCTYPE html><html><head><meta name="content-type" content="text/html; charset=utf-8"><meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover"><script charset="utf-8" src="console.js" type="text/javascript"></script></head><body></body></html>""",
            "text/html",
            "utf-8",
            null
        )
    }

    fun getView(): View {
        return vConsoleView
    }

    /**
     * INVISIBLE keeps the overlay's layout space, and visible stays set.
     */
    fun hideView() {
        vConsoleView.visibility = View.INVISIBLE
    }

    fun showView() {
        visible = true
        vConsoleView.visibility = View.VISIBLE
        // Animated, so updateInsets also posts the button check that can make the button visible.
        updateLayout(
            activity.screenOrientation(),
            true
        )
    }

    fun setNavigationStyle(navigationStyle: String) {
        this.navigationStyle = navigationStyle
        // Animates only once showView has been called.
        updateLayout(
            activity.screenOrientation(),
            visible
        )
    }

    fun onOrientationChanged(orientation: Int) {
        // Not animated, so only the insets are stored; the button is then reset to bottom-end,
        // dropping any dragged position.
        updateLayout(orientation, false)
        vConsoleView.updateVConsoleBtnPosition()
    }

    /**
     * callbackId is parsed into view ids; only events listing the console web view's id are
     * relayed to it. Returns true only for the single-target case, e.g. ids 3 and 7 with console
     * id 3 are relayed but return false.
     */
    fun handleBridgeEvent(event: String?, param: String?, callbackId: String?): Boolean {
        var consume = false
        vConsoleView.vConsoleWebView?.let { webView ->
            val callbackIds = callbackId.parseViewIds() ?: IntArray(0)
            val index = callbackIds.indexOf(webView.viewId)
            if (index >= 0) {
                sendEventToConsole(event, param)
                // The first initLogs reveals the web view that the first show left GONE.
                if (event == "custom_event_initLogs" && !consoleInitialized) {
                    consoleInitialized = true
                    sendInitLogs()
                }
                // Consumed only when the event targets the console alone
                if (callbackIds.size == 1) {
                    consume = true
                }
            }
        }
        return consume
    }

    fun restoreVisibility() {
        // Only VISIBLE is reapplied; the button and insets are left as they are.
        if (visible) {
            vConsoleView.visibility = View.VISIBLE
        }
    }
}
