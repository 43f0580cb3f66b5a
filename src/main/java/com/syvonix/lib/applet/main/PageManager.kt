package com.syvonix.lib.applet.main

import android.content.Intent
import android.view.ViewGroup
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.BasePage
import com.syvonix.lib.applet.page.PageCore

/**
 * The pages of one applet as a stack in its host's content layout: the page on top is shown.
 * navigateTo pushes a page, navigateBack pops pages, redirectTo loads another path into the top
 * page, reLaunch and switchTab begin the stack again. The first page opens once the service runs;
 * createPage makes the page for a path.
 */
class PageManager(
    private val host: Host,
    private val createPage: (String) -> BasePage
) {

    /** Takes the routes the service asks for ("navigateTo", "navigateBack" ...) and their url. */
    fun interface Callback {
        fun onAppRoute(openType: String, url: String)
    }

    /** Called when the applet's screen comes back to the front. */
    fun interface ResumeListener {
        fun onResume()
    }

    private val pages = ArrayList<BasePage>()

    /** Held while the applet (re)launches: the pages are not shown again until it is over. */
    @Volatile
    private var paused = false

    val callback = Callback { openType, url ->
        host.activity.runOnUiThread { route(openType, url) }
    }

    private val resumeListener = ResumeListener {
        if (!paused) {
            getCurrentPage()?.onShow()
        }
    }

    fun getPages(): List<BasePage> = pages

    /** The orientation the current page asks for ("portrait", "landscape" or "auto"). */
    val orientation: String
        get() = host.appConfig.getPageOrientation(getCurrentPage()?.pagePath)

    fun getCurrentPage(): BasePage? = pages.lastOrNull()

    fun currentViewId(): Int? = getCurrentPage()?.webViewId

    fun getPage(viewId: Int): BasePage? = pages.firstOrNull { it.webViewId == viewId }

    fun getPageCore(viewId: Int): PageCore? = getPage(viewId)?.pageCore

    fun getPageResumeListener(): ResumeListener = resumeListener

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun route(openType: String, url: String) {
        FLog.d(TAG, "route $openType $url")
        when (openType) {
            "navigateTo" -> navigateTo(url)
            "redirectTo" -> redirectTo(url)
            "navigateBack" -> navigateBack(url.toIntOrNull() ?: 1)
            "switchTab" -> switchTab(url)
            else -> reLaunch(url, openType)
        }
    }

    /** A new page on top of the current one, loading url. */
    fun navigateTo(url: String) {
        val below = getCurrentPage()
        val page = push(url)
        below?.onHide()
        below?.pageCore?.onPush()
        page.navigateTo(url)
    }

    /** The current page loads url in place of its own path. */
    fun redirectTo(url: String) {
        val page = getCurrentPage()
        if (page == null) {
            reLaunch(url, "redirectTo")
        } else {
            page.redirectTo(url)
        }
    }

    /**
     * Pops delta pages (at least one), never the last: the page now on top is shown again.
     * False when there was no page to go back from.
     */
    fun navigateBack(delta: Int): Boolean {
        if (pages.size < 2) {
            return false
        }
        val count = delta.coerceIn(1, pages.size - 1)
        repeat(count) { pages.last().pageCore.onPop(); remove(pages.last()) }
        getCurrentPage()?.let {
            it.pageCore.openType = "navigateBack"
            it.onShow()
        }
        return true
    }

    /** The stack begins again with the tab page of url (kept when it is already open). */
    fun switchTab(url: String) {
        val path = url.substringBefore('?')
        val tabPage = pages.firstOrNull { it.isTab() && it.pagePath.substringBefore('?') == path }
        if (tabPage == null) {
            reLaunch(url, "switchTab")
            return
        }
        pages.filter { it !== tabPage }.forEach { remove(it) }
        tabPage.onShow()
    }

    /** The stack begins again with one page loading url. */
    fun reLaunch(url: String, openType: String = "reLaunch") {
        pages.toList().forEach { remove(it) }
        val page = push(url)
        page.loadUrl2(url, openType)
    }

    /** Opens the applet's root page again when pages are open; false when there is none yet. */
    fun tryReLaunch(): Boolean {
        if (pages.isEmpty()) {
            return false
        }
        host.activity.runOnUiThread { reLaunch(host.appConfig.rootPath) }
        return true
    }

    /**
     * The service runs: the pages' packages can be loaded through it. With no page open yet, the
     * applet's start page (its start params' page, else its root page) opens.
     */
    fun onServiceReady() {
        host.activity.runOnUiThread {
            pages.forEach { it.pageCore.setServiceLoaded(true) }
            if (pages.isEmpty()) {
                val startPage = host.finContext.startParams?.pageURL?.takeIf { it.isNotBlank() } ?: host.appConfig.rootPath
                reLaunch(startPage.removePrefix("/"), "appLaunch")
            }
        }
    }

    /** An event the service publishes to the web views viewIds (all pages' views, when none are named). */
    fun onWebViewEvent(webViewId: String?, event: String?, viewIds: IntArray?) {
        if (event.isNullOrEmpty()) {
            return
        }
        val params = webViewId ?: "{}"
        val ids = if (viewIds == null || viewIds.isEmpty()) pages.map { it.webViewId }.toIntArray() else viewIds
        pages.toList().forEach { it.postEventToWebViews(event, params, ids) }
    }

    /** An event sent to the pages open at pagePath (those of viewIds among them, when given). */
    fun onWebViewEventSent(pagePath: String?, event: String?, viewIds: IntArray?) {
        if (event.isNullOrEmpty()) {
            return
        }
        pages.filter { pagePath == null || it.pagePath.substringBefore('?') == pagePath.substringBefore('?') }
            .filter { viewIds == null || viewIds.isEmpty() || it.webViewId in viewIds }
            .forEach { it.notifyPageEvent(event, null) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pages.toList().forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    fun onDestroy() {
        pages.toList().asReversed().forEach { remove(it) }
        if (activeCallback === callback) {
            activeCallback = null
        }
    }

    private fun BasePage.isTab(): Boolean = host.appConfig.isTabBarPage(pagePath)

    private fun push(url: String): BasePage {
        val page = createPage(url)
        if (pages.isNotEmpty()) {
            // A page over another can go back to it.
            page.pageCore.onAppRouteEvent = { navigateBack(1) }
        }
        pages.add(page)
        host.getContentLayout().addView(
            page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        if (!paused) {
            page.onShow()
        }
        return page
    }

    private fun remove(page: BasePage) {
        pages.remove(page)
        page.onHide()
        page.onPageDestroy()
        (page.parent as? ViewGroup)?.removeView(page)
    }

    companion object {
        private const val TAG = "PageManager"

        /** The callback of the applet whose screen was resumed last. */
        @JvmStatic
        @Volatile
        var activeCallback: Callback? = null
    }
}
