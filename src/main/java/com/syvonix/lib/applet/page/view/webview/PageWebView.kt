package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.debug.DebugModeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.service.WindowScriptInjector
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * The WebView an applet page renders in. WebViewManager makes it ahead of time; the page's
 * PageCore takes it and sets [pageCore].
 */
@SuppressLint("ViewConstructor")
class PageWebView(
    context: Context,
    finAppConfig: FinAppConfig,
    disableTbs: Boolean?
) : FinWebView(context, finAppConfig, false, disableTbs) {

    lateinit var pageCore: PageCore

    /**
     * Set when the page's script reports __DOMReady.
     */
    var domReady = false

    /**
     * The page (path) this WebView shows and how it was opened, once loadPage ran.
     */
    var pagePath: String? = null
        private set
    var openType: String? = null
        private set

    override fun tag(): String = "PageWebView"

    /**
     * Loads the framework's page frame, with the window data the page script reads injected, for
     * the page at [path]. A framework without a page frame gets an empty page.
     */
    fun loadPage(path: String, openType: String) {
        pagePath = path
        this.openType = openType
        val host = pageCore.host
        val activity = pageCore.getActivity()
        val finAppInfo = host.finAppInfo
        val frameworkDir = StorageUtil.getFrameworkDir(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion)
        val frame = File(frameworkDir, PAGE_FRAME)
        val html = if (frame.isFile) frame.readText() else EMPTY_PAGE
        val data = WindowScriptInjector.buildInjectedHtml(
            activity,
            html,
            host.finAppConfig.uiConfig.isUseNativeLiveComponent,
            null,
            host.finAppConfig.pageCountLimit,
            DebugModeChecker.isDebugEnabled(activity, host.finAppConfig, finAppInfo),
            finAppInfo.startParams,
            host.appConfig,
            null,
            WindowScriptInjector.buildExtUserInfo(host),
            WindowScriptInjector.buildAppInfo(finAppInfo)
        )
        FLog.d(tag(), "loadPage $path $openType view@$viewId")
        loadDataWithBaseURL(FileUtils2.pathOf(frameworkDir) + File.separator, data, "text/html", "UTF-8", null)
    }

    /**
     * A frame page with its window data ([windowScript]), the capsule's rect (JSON) and any
     * [extraScript] put in a script at its "<head>".
     */
    fun buildPageHtml(html: String, menuButtonRect: String?, windowScript: String?, extraScript: String?): String {
        val rect = menuButtonRect?.let { "__fcjs_menuButtonBoundingClientRect = $it; " }.orEmpty()
        return html.replace("<head>", "<head>\n  <script>${windowScript.orEmpty()}$rect${extraScript.orEmpty()}</script>")
    }

    /**
     * A touch that a cover view hands on to the page, when the cover lets it through.
     */
    fun dispatchTouchEvent(dispatch: Boolean, event: MotionEvent?) {
        if (dispatch && event != null) {
            webView.dispatchTouchEvent(event)
        }
    }

    /** Set while a game's input bar is held open over this page; null when none. */
    private var holdKeyboard: Boolean? = null

    fun setHoldKeyboard(hold: Boolean?) {
        holdKeyboard = hold
    }

    /** A touch on the page while it holds the keyboard asks the game to close its input bar. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val hold = holdKeyboard
        val activity = context as? FinAppHomeActivity
        if (hold != null && activity != null && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            GameManager.obtain(activity).dispatchDismiss(hold)
        }
        return super.onInterceptTouchEvent(ev)
    }

    companion object {
        const val PAGE_FRAME = "page-frame.html"
        private const val EMPTY_PAGE = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n</head>\n<body>\n</body>\n</html>\n"
    }
}
