package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.webview.IWebView

/**
 * An applet page as its host shows it: the navigation bar over the page's web layout (its
 * PageCore on a page WebView, the cover layer over it) and, on a tab page, the app's tab bar at
 * the bottom, or under the navigation bar when the tab bar's position is "top".
 */
@SuppressLint("ViewConstructor")
class HostWebView(
    context: Context,
    host: Host,
    pagePath: String,
    webApisManager: WebApisManager,
    appService: AppServiceView
) : BasePage(context, host, pagePath, webApisManager, appService) {

    val navigationBar = NavigationBar(context).apply { id = R.id.navigationBar }

    private val tabBarContainer = FrameLayout(context)

    init {
        val pageWebView = host.finContext.webViewManager.obtainWebView(host.finAppInfo)
        pageCore = PageCore(host.activity, host, appService, pageWebView, pagePath)
        pageWebView.pageCore = pageCore
        pageWebView.setJSBridge(host, PageBridge(pageWebView))
        pageCore.listener = this

        webLayout = FrameLayout(context).apply { id = R.id.webContainer }
        webLayout.addView(pageCore, FrameLayout.LayoutParams(MATCH, MATCH))
        coverLayout = FrameLayout(context)
        webLayout.addView(coverLayout, FrameLayout.LayoutParams(MATCH, MATCH))

        pageLayout = RelativeLayout(context)
        pageLayout.addView(navigationBar, RelativeLayout.LayoutParams(MATCH, WRAP).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
        })
        val tabBarParams = RelativeLayout.LayoutParams(MATCH, WRAP)
        val webParams = RelativeLayout.LayoutParams(MATCH, MATCH)
        tabBarContainer.id = View.generateViewId()
        if (isTabBarAtTop()) {
            tabBarParams.addRule(RelativeLayout.BELOW, R.id.navigationBar)
            webParams.addRule(RelativeLayout.BELOW, tabBarContainer.id)
        } else {
            tabBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            webParams.addRule(RelativeLayout.BELOW, R.id.navigationBar)
            webParams.addRule(RelativeLayout.ABOVE, tabBarContainer.id)
        }
        pageLayout.addView(tabBarContainer, tabBarParams)
        pageLayout.addView(webLayout, webParams)
        addView(pageLayout, LayoutParams(MATCH, MATCH))

        navigationBar.setTitle(getNavigationBarTitle(pagePath))
        navigationBar.setOnLeftButtonClickListener { navigateBack() }
    }

    fun isTabBarPage(): Boolean = appConfig.isTabBarPage(pagePath)

    /** The app's tab bar stands at the top ("position": "top"), under the navigation bar. */
    fun isTabBarAtTop(): Boolean = appConfig.getTabBar().optString("position") == "top"

    /** The height the tab bar takes on this page: 0 when the page shows none. */
    fun getRealTabBarHeight(): Int =
        if (tabBarContainer.childCount > 0 && tabBarContainer.visibility == View.VISIBLE) tabBarContainer.height else 0

    /**
     * The tab bar and the vConsole are one view each for the whole applet (the host's): the page
     * shown takes them into its own layout; its back button shows when it has a page to go back to.
     */
    override fun onShow() {
        super.onShow()
        navigationBar.setLeftButtonVisible(canNavigateBack())
        attachVConsoleView(null)
        val tabBar = hostTabBar() ?: return
        if (isTabBarPage() && tabBar.parent !== tabBarContainer) {
            (tabBar.parent as? ViewGroup)?.removeView(tabBar)
            tabBarContainer.addView(tabBar, FrameLayout.LayoutParams(MATCH, WRAP))
        }
    }

    /**
     * The capsule's "more" button: the host app's capsule handler takes it when one is set, else
     * the SDK's own menu shows over the applet.
     */
    fun showMoreMenu() {
        val handler = FinAppProcessClient.capsuleHandler
        if (handler != null) {
            handler.onMoreButtonClick(context, host.appId, CapsuleHandler.MoreButtonClickHandler(host))
        } else {
            moreMenu.updateOrientation(host.screenOrientation)
            moreMenu.show()
        }
    }

    private val moreMenu: AbsMoreMenu by lazy {
        AbsMoreMenu.create(host).also { host.getRootLayout().addView(it, RelativeLayout.LayoutParams(MATCH, MATCH)) }
    }

    /**
     * The page script's bridge: its API calls go to the page's APIs and are answered in the page;
     * what it publishes goes to the service, marked with this page's view id.
     */
    private inner class PageBridge(private val pageWebView: IWebView) : BaseJSBridge(), IJSBridgeEventSender by pageWebView {

        override fun getBridgeTag(): String = "PageWebView@" + pageWebView.viewId

        override fun invoke(event: String?, param: String?): String? = webApisManager.invokeSync(Event(event, param))

        override fun invoke(event: String?, param: String?, callbackId: String) {
            webApisManager.invokeAsync(Event(event, param, callbackId), this)
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {
            host.sendToServiceJSBridge(event, params, pageWebView.viewId, null)
        }
    }

    /** The host's tab bar, once the app's configuration has made it. */
    private fun hostTabBar(): TabBar? = (host as? AppHost)?.let { runCatching { it.tabBar }.getOrNull() }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
