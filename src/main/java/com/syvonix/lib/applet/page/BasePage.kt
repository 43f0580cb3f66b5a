/*
 * An abstract Android view for one applet page that hands nearly all work to a lateinit PageCore,
 * which must be assigned, along with pageLayout and coverLayout, before any member that reads it
 * is called. The navigate and redirect calls flow through loadUrl2 into loadPageWithConfig, which
 * applies the per-path background colour and refresh text style and then asks the core to load
 * content. Core events arrive in handlePageCoreEvent. There they hide or restore the shared
 * vConsole view when an HTML web view is inserted or removed, and they switch pull-down refresh on
 * or off for the web view ids they name.
 */
package com.syvonix.lib.applet.page

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.view.base.BaseView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ImageCompressUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultHeader
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONException
import org.json.JSONObject

abstract class BasePage(
    context: Context,
    @JvmField val host: Host,
    @JvmField var pagePath: String,
    @JvmField protected val webApisManager: WebApisManager,
    @JvmField val appService: AppServiceView
) : BaseView(context), PageCore.Listener {
    
    @JvmField
    val finAppConfig: FinAppConfig = host.finAppConfig
    @JvmField
    val appConfig: AppConfig = host.appConfig
    @JvmField
    val vConsoleEnabled = VConsoleManager.helper.isEnabled(context, host)

    @JvmField
    protected var visible = false

    lateinit var coverLayout: ViewGroup

    @JvmField
    protected var navigationBarTitle: String? = null

    internal var referrer: PageReferrerInfo? = null

    lateinit var pageCore: PageCore

    lateinit var pageLayout: ViewGroup

    lateinit var webLayout: ViewGroup

    override fun onPageCoreEvent(pageCore: PageCore, event: String?, param: String?, eventId: String?) {
        
    }

    open fun navigateTo(url: String) {
        FLog.d("Page", "Page route onNavigateTo view@$webViewId, url:$url")
        loadUrl2(url, "navigateTo")
    }

    open fun redirectTo(url: String) {
        FLog.d("Page", "Page route onRedirectTo view@$webViewId, url:$url")
        loadUrl2(url, "redirectTo")
    }

    fun isHtmlLayoutVisible() : Boolean {
        return pageCore.htmlWebLayout.isLayoutVisible()
    }

    fun isHtmlLayoutReady(): Boolean {
        return pageCore.htmlWebLayout.isReady()
    }

    fun isCoreReady(): Boolean {
        return pageCore.isReady()
    }

    fun getHtmlWebViewUrl(): String? {
        return pageCore.htmlWebViewUrl
    }

    fun getHtmlWebViewUserAgent(): String? {
        return pageCore.htmlWebViewUserAgent
    }

    fun getPageViewUserAgent(): String? {
        return pageCore.currentPageUserAgent
    }

    /**
     * Gives 0 when the core has no page web view; reading it before pageCore is assigned throws,
     * and the attach and detach logs read it.
     */
    val webViewId: Int
        get() = getViewIdOf(pageCore.pageWebView)

    open fun canNavigateBack(): Boolean {
        return pageCore.canNavigateBack()
    }

    open fun navigateBack() {
        FLog.d("Page", "Page route onNavigateBack view@$webViewId")
        // Does nothing unless the core has a route event handler; openType is set before
        // navigateBack so the core sees the route type.
        pageCore.onAppRouteEvent?.let {
            pageCore.openType = "navigateBack"
            pageCore.navigateBack()
        }
    }

    open fun onShow() {
        visible = true
        pageCore.onShow()
    }

    open fun onHide() {
        visible = false
        pageCore.onHide()
    }
    
    fun onPageDestroy() {
        pageCore.onPageDestroy()
    }

    fun isTabBar(): Boolean {
        return pageCore.isTabBar()
    }

    fun isPageLoaded(): Boolean {
        return pageCore.isPageLoaded()
    }

    /**
     * Returns true whenever config enables pull-down for pagePath, even if no refresh starts
     * because the core is disabled or already refreshing; false only when config disables it.
     */
    fun startPullDownRefresh(): Boolean {
        // 全局配置开启下拉刷新
        if (appConfig.isEnablePullDownRefresh(pagePath)) {
            // 手动开启下拉
            val refreshLayout = pageCore.finRefreshLayout

            // 不是禁用状态且没有刷新
            if (pageCore.isEnabled && !refreshLayout.isRefreshing) {
                refreshLayout.startRefresh(true);
            }
            return true
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FLog.d("Page", "view@$webViewId onAttachedToWindow")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FLog.d("Page", "view@$webViewId onDetachedFromWindow")
        // Hides the soft keyboard so it does not stay up for a page that has left the window.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
        if (imm is InputMethodManager) {
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Always returns true; stopRefresh is called only while a refresh is running.
     */
    fun stopPullDownRefresh(): Boolean {
        pageCore.finRefreshLayout.let {refreshLayout ->
            if (refreshLayout.isRefreshing) {
                refreshLayout.stopRefresh()
            }
        }
        return true
    }

    /**
     * Any exception is logged and swallowed, so a failure in the core call leaves the header
     * colour unchanged.
     */
    fun setBackground(color: Int) {
        try {
            pageCore.setBackgroundColor(color)
            val refreshLayout = pageCore.finRefreshLayout
            val refreshView = refreshLayout.header
            if (refreshView is View) {
                refreshView.setBackgroundColor(color)
            }
        } catch (e: Exception) {
            FLog.e("Page", null, e)
        }
    }

    fun setBackgroundTextStyle(color: String) {
        val refreshLayout = pageCore.finRefreshLayout
        val refreshView = refreshLayout.header
        // Only a DefaultHeader is restyled. The light spinner palette is used only for the exact
        // string "#99ffffff", so "#99FFFFFF" gets the grey palette.
        if (refreshView is DefaultHeader) {
            refreshView.textView.setTextColor(ColorUtil.parseColor(color))
            val chrysanthemumView = refreshView.chrysanthemumView
            if (TextUtils.equals(color, "#99ffffff")) {
                chrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"))
            } else {
                chrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"))
            }
        }
    }

    fun setCoverVisibility(visible: Boolean) {
        if (visible) {
            coverLayout.visibility = View.VISIBLE
        } else {
            coverLayout.visibility = View.GONE
        }
    }

    fun setPageVisible(visible: Boolean, ids: String?): Boolean {
        pageCore.setPageVisible(visible, ids)
        return true
    }

    fun notifyPageEvent(name: String, param: String?): Boolean {
        pageCore.notifyPageEvent(name, param)
        return true
    }

    /**
     * Whether the core is changed depends on runIfWebViewTargeted's id filter.
     */
    private fun disablePullDownRefresh(ids: String?) {
        runIfWebViewTargeted(ids) {
            pageCore.disablePullDownRefresh()
        }
    }

    private fun enablePullDownRefresh(ids: String?) {
        runIfWebViewTargeted(ids) {
            pageCore.enablePullDownRefresh()
        }
    }

    /**
     * Moves the shared vConsole view into this page's layout, and does nothing if it is already
     * there. Its visibility is set from the HTML web view state before re-parenting, and
     * non-component hosts place it below the navigation bar.
     */
    fun attachVConsoleView(navigationBarParam: String?) {
        if (vConsoleEnabled) {
            val vConsoleManager = host.vConsoleManager
            val vConsoleView = vConsoleManager.getView()
            val parent = vConsoleView.parent
            if (parent !== pageLayout) {
                updateVConsoleVisibility(vConsoleManager)
                (parent as ViewGroup?)?.removeView(vConsoleView)
                navigationBarParam?.let {
                    vConsoleManager.setNavigationStyle(it)
                }
                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                if (!host.isComponent) {
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.navigationBar)
                }
                pageLayout.addView(vConsoleView, layoutParams)
            }
        }
    }

    /**
     * A null or empty id list does nothing. The event is posted at most once, and only if this
     * page's web view id is listed: for ids [3, 7] and a page view 7, one post.
     */
    fun postEventToWebViews(event: String, params: String, webViewIds: IntArray?) {
        if (webViewIds == null || webViewIds.isEmpty()) return
        val webViewId = pageCore.pageWebView.viewId
        for (id in webViewIds) {
            if (id == webViewId) {
                pageCore.postEvent(event, params)
                break
            }
        }
    }

    /**
     * Empty urls are ignored. pagePath and the core path are updated before loading, so the config
     * lookups in loadPageWithConfig use the new url.
     */
    fun loadUrl2(url: String, openType: String) {
        FLog.d("Page", "loadUrl($url, $openType) view@$webViewId")
        if (TextUtils.isEmpty(url)) {
            return
        }

        pagePath = url
        pageCore.path = url
        loadPageWithConfig(url, openType)
    }

    /**
     * Background and text style are resolved for the url before the content load starts.
     */
    open fun loadPageWithConfig(url: String, openType: String) {
        val backgroundColor = appConfig.getBackgroundColor(context, url)
        setBackground(backgroundColor)
        val styleString = appConfig.getBackgroundTextStyle(context, url)
        setBackgroundTextStyle(styleString)

        pageCore.loadContent(openType)
    }

    /**
     * A title already stored on the page wins over the configured title for the path.
     */
    fun getNavigationBarTitle(path: String?) : String {
        return navigationBarTitle ?: appConfig.getNavigationBarTitleText(path)
    }

    internal fun updateVConsoleVisibility(vConsoleManager: VConsoleManager) {
        if (pageCore.isHtmlWebViewShowing()) {
            vConsoleManager.hideView()
        } else {
            vConsoleManager.restoreVisibility()
        }
    }

    /**
     * The vConsole is toggled only when its view is currently a child of this page's layout.
     */
    override fun handlePageCoreEvent(pageCore: PageCore, event: String?, param: String?, eventId: String?) {
        if ("insertHTMLWebView" == event) {
            if (vConsoleEnabled) {
                val vConsoleManager = host.vConsoleManager
                val vConsoleView = vConsoleManager.getView()
                if (vConsoleView.parent === pageLayout) {
                    vConsoleManager.hideView()
                }
            }
        } else if ("removeHTMLWebView" == event) {
            if (vConsoleEnabled) {
                val vConsoleManager = host.vConsoleManager
                val vConsoleView = vConsoleManager.getView()
                if (vConsoleView.parent === pageLayout) {
                    vConsoleManager.restoreVisibility()
                }
            }
        } else if ("enablePullDownRefresh" == event) {
            enablePullDownRefresh(param);
        } else if ("disablePullDownRefresh" == event) {
            disablePullDownRefresh(param);
        }
    }

    /**
     * Same filter as postEventToWebViews, but calls the core's dispatchEvent.
     */
    open fun dispatchEventToWebViews(event: String, params: String, webViewIds: IntArray?) {
        if (webViewIds == null || webViewIds.isEmpty()) return
        val webViewId = pageCore.pageWebView.viewId
        for (id in webViewIds) {
            if (id == webViewId) {
                pageCore.dispatchEvent(event, params)
                break
            }
        }
    }

    /**
     * Runs the action when ids are null or empty, when there is no "webviewIds" array, when the
     * array is empty, or when the JSON fails to parse. Otherwise it runs once per entry equal to
     * webViewId: for {"webviewIds":[5,5]} and view 5 it runs twice, and entries that are not ints
     * count as -1.
     */
    private fun runIfWebViewTargeted(ids: String?, action: () -> Unit) {
        if (TextUtils.isEmpty(ids)) {
            action()
            return
        }
        try {
            val jsonObj = JSONObject(ids!!)
            val idsJson = jsonObj.optJSONArray("webviewIds")
            if (idsJson == null) {
                action()
                return
            }
            val length = idsJson.length()
            if (length < 1) {
                action()
                return
            }
            for (i in 0 until length) {
                val id = idsJson.optInt(i, -1)
                if (id == webViewId) {
                    action()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            action()
        }
    }

    private fun getViewIdOf(view: FinWebView?): Int {
        return view?.viewId ?: 0
    }

    /**
     * Captures the HTML web view while it is showing, otherwise the page web view.
     */
    fun captureScreenshot(capturePageView: Boolean): Bitmap? {
        val view =  if (pageCore.isHtmlWebViewShowing()) {
                pageCore.htmlWebLayout.webView
            } else {
                pageCore.pageWebView
            }

        return ImageCompressUtils.captureView(view, capturePageView)
    }

    /**
     * Activity results are forwarded only to the HTML web layout.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pageCore.htmlWebLayout.onActivityResult(requestCode, resultCode, data)
    }

    open fun updateVConsoleState(orientation: Int) {
        if (vConsoleEnabled) {
            val vConsoleManager = host.vConsoleManager
            val vConsoleView = vConsoleManager.getView()
            if (vConsoleView.parent === pageLayout) {
                vConsoleManager.onOrientationChanged(orientation)
            }
        }
    }

    /**
     * Animates scrollY of the inner view; onPageScrollTo is reported right away, not when the
     * animation ends.
     */
    fun scrollWebViewTo(offsetTop: Int, duration: Int, scrollId: String) {
        val webView = pageCore.pageWebView
        ObjectAnimator.ofInt(webView.getInnerView(), "scrollY", offsetTop)
            .setDuration(duration.toLong())
            .start()
        pageCore.onPageScrollTo(scrollId)
    }

    companion object

}
