/*
 * Runs a mini-game inside one PageWebView held in a FrameLayout, serves local package and
 * framework files to that page, and routes its JavaScript bridge calls to ApisManager.
 * attachToContainer configures the web view, forwards host lifecycle events to it, builds the game
 * frame HTML and loads it against a base URL in the mini-app source directory. startGame then
 * reads game.json. When the config is applied, game.js is injected only after the screen size
 * changes or layout settles. Otherwise game.js is injected at once. The lazily created web view is
 * shared by the bridge, the lifecycle observer, request interception and script injection.
 */
package com.syvonix.lib.applet.main.container

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.jsbridge.JSBridge
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.api.menu.MenuHandler
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.service.WindowScriptInjector
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.modules.ext.getMimeType
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PackageFiles
import com.syvonix.lib.applet.utils.Size2
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.HashMap

class WebViewContainer(
        activity: FinAppHomeActivity,
        private val appHost: AppHost,
        private val apisManager: ApisManager
) : GameContainer(activity) {

    /**
     * View returned by getContainer; isAttached checks whether webView is its child, and that
     * check keeps attachToContainer from running its setup twice.
     */
    private val container = FrameLayout(activity)
    /**
     * Created on first access, so any member that touches webView, including the lifecycle
     * callbacks, obtains it from the web view manager if it does not exist yet.
     */
    val webView: PageWebView by lazy { appHost.finContext.webViewManager.obtainWebView(appHost.finAppInfo) }

    /**
     * Installed on the web view in setupWebView. Sync calls return the ApisManager result
     * directly. Async calls hand over this bridge, so their results return through invokeCallback.
     */
    private val jsBridge = object : JSBridge {
        override fun getBridgeTag(): String {
            return TAG
        }

        override fun invokeSync(event: String?, jsonParams: String?): String? {
            return apisManager.invokeSync(Event(event, jsonParams))
        }

        override fun invokeAsync(event: String?, jsonParams: String?, callbackId: String) {
            apisManager.invokeAsync(Event(event, jsonParams, callbackId), this)
        }

        override fun invokeCallback(callbackId: String?, result: String?) {
            // callbackId and result are inserted unquoted, so each must already be a valid
            // JavaScript literal, such as a numeric id and a JSON object.
            webView.executeJavaScript("javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$result)")
        }

        override fun publishEvent(event: String?, params: String?, viewIds: String?) {
            // Only the service-ready event acts. gameConfigUpdate is matched and ignored, and any
            // other event, including null, does nothing.
            when (event) {
                "custom_event_gameConfigUpdate" -> {
                }
                "custom_event_gameServiceReady" -> {
                    gameController.onGameServiceReady()
                }
            }
        }
    }

    /**
     * Registered with the host lifecycle in attachToContainer.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onDestroy() {
            webView.destroy()

            // The web view is destroyed before the adapter's own onDestroy runs.
            super.onDestroy()
        }

        override fun onPause() {
            webView.onPause()
        }

        override fun onResume() {
            webView.onResume()
        }
    }

    private fun setupWebView() {
        with(webView) {
            overScrollMode = View.OVER_SCROLL_NEVER
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            setScrollBarEnabled(false, false)
            settings.run {
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = true
                javaScriptEnabled = true
            }
            setJSBridge(appHost, jsBridge)

            webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: IWebView, url: String?) {
                    super.onPageFinished(view, url)
                    // Each finished page load reports a cold_start page-load state.
                    appHost.appletEvents.finAppletStateManager.enterPageLoadState("cold_start", "", null)
                }

                override fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {
                    FinFileResourceUtil.getFinFileResource(appHost, url)?.let {
                        return it
                    }

                    val appConfig = appHost.appConfig
                    // Returns fileResponse's result even when it is null, so a missing finfile
                    // target never reaches the checks below.
                    if (url?.startsWith("finfile://") == true) {
                        val path = appConfig.getLocalFileAbsolutePath(activity, url)
                        return fileResponse(File(path))
                    }

                    // The safe call above treats a null url as not matching, so null is only
                    // handled here.
                    if (url == null)
                        return super.shouldInterceptRequest(view, url)

                    val frameworkDir = appConfig.getFrameworkDir(activity).absolutePath

                    val minAppPrefix = appConfig.getMiniAppSourcePath(activity)

                    val inApkPackage = PackageFiles.isStreamLoadEnabled(appHost.finAppInfo, activity)
                    // frameworkDir is matched as a substring anywhere in the URL, and it applies
                    // only when stream loading is enabled for this app.
                    if (url.contains(frameworkDir) && inApkPackage) {
                        val frameworkFile = appConfig.getStreamLoadFrameworkFile(activity)
                        // A missing or zero-length stream-load framework file falls back to
                        // default handling.
                        return if (frameworkFile.exists() && frameworkFile.length() > 0) {
                            PackageFiles.loadStreamResponse(
                                    activity, url, appConfig
                            )
                        } else {
                            super.shouldInterceptRequest(view, url)
                        }
                    } else if (url.contains(minAppPrefix) && AppletCache.contains(appHost.appId)) {
                        return PackageFiles.readResponse(appHost, url, appConfig)
                    } else {
                        super.shouldInterceptRequest(view, url)
                    }
                    return super.shouldInterceptRequest(view, url)
                }

                // Wraps an existing regular file with open CORS and no-store headers. It returns
                // null and logs when the path is absent or is a directory.
                private fun fileResponse(file: File): WebResourceResponse? {
                    if (file.exists() && file.isFile) {
                        try {
                            val mimeType = getMimeType(file)
                            // UTF-8 is declared for every file, whatever its MIME type. The open
                            // stream is handed to the web view to read.
                            val response = WebResourceResponse(mimeType, "UTF-8", FileInputStream(file))
                            val headers = HashMap<String, String>()
                            headers["Access-Control-Allow-Origin"] = "*"
                            headers["Access-Control-Allow-Headers"] = "Content-Type"
                            headers["Cache-Control"] = "no-store, no-cache"
                            response.responseHeaders = headers
                            return response
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                    } else {
                        FLog.e(TAG, "file is not exists:${file.absolutePath}")
                    }
                    return null
                }
            }
        }
    }

    /**
     * Returns true only when game.json exists, parses, and applyGameConfig accepts it. Every other
     * outcome returns false, and then startGame injects the script at once.
     */
    private fun loadGameConfig(): Boolean {
        if (AppletCache.contains(appHost.appId)) {
            // For a cached app, game.json is copied out of the package before the file lookup
            // below.
            PackageFiles.copyFile(appHost, "game.json")
        }
        val gameJsonFile = appHost.appConfig.getGameJsonFile(activity)
        if (gameJsonFile.exists()) {
            val json = gameJsonFile.readText()
            val gameConfig = try {
                gSon.fromJson(json, GameConfig::class.java)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                return false
            }
            return gameController.applyGameConfig(gameConfig)
        } else {
            return false
        }
    }

    /**
     * Uses the page's window.injectHtml helper to append a script tag for game.js, then notifies
     * gameController. When the file is absent, only a debug line is logged and gameController is
     * not notified.
     */
    private fun injectGameScript() {
        if (AppletCache.contains(appHost.appId)) {
            PackageFiles.copyFile(appHost, "game.js")
        }
        val frameworkGameJsFile = appHost.appConfig.getGameJsFile(activity)

        if (frameworkGameJsFile.exists()) {
            val js = "javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=" + "\"" + frameworkGameJsFile.absolutePath + "\"></script>'})"
            webView.executeJavaScript(js)
            gameController.onGameScriptInjected()
        } else {
            FLog.d(TAG, "injectGameJsWithHtml onSuccess gameJsFile not found")
        }
    }

    override fun isAttached(): Boolean {
        return container.indexOfChild(webView) >= 0
    }

    override fun getContainer(): ViewGroup {
        return container
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        webView.executeJavaScript(script, callback)
    }

    /**
     * Setup, observer registration and page loading happen only while the web view is not yet a
     * child of the container.
     */
    override fun attachToContainer() {
        if (!isAttached()) {

            setupWebView()

            appHost.lifecycleRegistry.addObserver(lifecycleObserver)

            val appConfig = appHost.appConfig
            val gameFramePath = appConfig.getMiniAppSourcePath(activity)
            // The packaged game-frame.html is preferred. When it yields null, the framework
            // directory copy is read, and readText throws if that file is missing.
            val gameFrameBytes = PackageFiles.readFrameworkFile(activity, appHost.finAppInfo, GAME_FRAME_HTML_ASSETS_PATH)
            val gameFrameHtml = gameFrameBytes?.let { String(it) }
                    ?: appConfig.getFrameworkGameFrameHtml(activity).readText()
            // The trailing separator lets relative references resolve inside the source directory;
            // for example, "app.js" against ".../src/" becomes ".../src/app.js".
            val base = FileUtils2.toUrl(gameFramePath) + File.separator
            val appConfigJson = WindowScriptInjector.getWindowConfig(appHost)
            // Null when there is no floating view, capsule view or button container.
            val menuButtonInfoJson = appHost.getFloatingView()?.getCapsuleView()?.buttonContainer?.let { MenuHandler(appHost).getMenuButtonRect(it).toString() }

            val totalHtml = webView.buildPageHtml(gameFrameHtml, menuButtonInfoJson, appConfigJson, null)

            webView.loadDataWithBaseURL(base, totalHtml, "text/html", "UTF-8", null)
            // Adding the view here is what makes isAttached return true on later calls.
            container.addView(webView)
        }
    }

    override fun startGame() {
        // The listener restarts a delay on each layout pass. The 200 ms post covers the case where
        // no layout change happens, and then the script is injected after 200 ms.
        if (loadGameConfig()) {
            // Screen size in dp from the current configuration, compared later to detect rotation
            // or resizing.
            val currentSize = activity.resources.configuration.run { Size2(screenWidthDp, screenHeightDp) }
            val screenSizeListener = ScreenSizeListener(currentSize)
            container.addOnLayoutChangeListener(screenSizeListener)
            MainThreadHandler.get().postDelayed(screenSizeListener.layoutRunnable, 200)
        } else {
            injectGameScript()
        }
    }

    /**
     * A null or empty avatar answers callback(null) at once without touching ImageLoader.
     */
    override fun loadAvatar(isHomePage: Boolean, callback: (Bitmap?) -> Unit) {
        val appAvatar = appHost.finAppInfo.appAvatar
        if (appAvatar.isNullOrEmpty()) {
            callback(null)
        } else {
            ImageLoader.get(activity).load(appAvatar, AvatarLoadCallback(callback))
        }
    }

    /**
     * Injects the game script once the screen size changes, or once the layout has stopped changing.
     */
    inner class ScreenSizeListener(private val initialSize: Size2) : View.OnLayoutChangeListener {
        /**
         * The listener is removed before injecting, so later layout passes cannot inject the
         * script again.
         */
        val layoutRunnable: Runnable = Runnable {
            container.removeOnLayoutChangeListener(this@ScreenSizeListener)
            injectGameScript()
        }

        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val currentSize = activity.resources.configuration.run { Size2(screenWidthDp, screenHeightDp) }
            // A changed size, such as 360x640 dp becoming 640x360, injects at once and cancels the
            // pending runnable. An unchanged size restarts a 100 ms wait: posted at 0 ms for 200,
            // layouts at 50 and 120 ms move the run to 220 ms.
            if (currentSize != initialSize) {
                container.removeOnLayoutChangeListener(this)
                MainThreadHandler.get().removeCallbacks(layoutRunnable)
                injectGameScript()
            } else {
                MainThreadHandler.get().removeCallbacks(layoutRunnable)
                MainThreadHandler.get().postDelayed(layoutRunnable, 100)
            }
        }
    }

    companion object {
        private const val TAG = "WebViewContainer"
        private const val GAME_FRAME_HTML_ASSETS_PATH = "script/game-frame.html"
    }

    /**
     * Maps success to the bitmap and failure to null, so the caller gets exactly one callback
     * either way.
     */
    class AvatarLoadCallback(private val callback: (Bitmap?) -> Unit) : BitmapCallback {

        override fun onLoadSuccess(r: Bitmap) {
            callback(r)
        }

        override fun onLoadFailure() {
            callback(null)
        }
    }
}
