package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.cover.view.AutoHideFrameLayout
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.ColorUtil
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
        coverLayout = AutoHideFrameLayout(context)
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
        applyNavigationBar(finAppConfig, navigationBar, layoutFlags(appConfig, pagePath))
        navigationBar.setBackgroundColor(backgroundColor(appConfig, pagePath))
        navigationBar.setOnLeftButtonClickListener { navigateBack() }
    }

    fun isTabBarPage(): Boolean = appConfig.isTabBarPage(pagePath)

    /** The app's tab bar stands at the top ("position": "top"), under the navigation bar. */
    fun isTabBarAtTop(): Boolean = appConfig.getTabBar().optString("position") == "top"

    /** The height the tab bar takes on this page: 0 when the page shows none. */
    fun getRealTabBarHeight(): Int =
        if (tabBarContainer.childCount > 0 && tabBarContainer.visibility == View.VISIBLE) tabBarContainer.height else 0

    /**
     * The tab bar, the vConsole and the capsule are one view each for the whole applet (the host's):
     * the page shown takes the first two into its own layout and gives the capsule its settings (its
     * style, its "more" and close buttons); its back button shows when it has a page to go back to.
     */
    override fun onShow() {
        super.onShow()
        navigationBar.setLeftButtonVisible(canNavigateBack())
        (host as? AppHost)?.getFloatingView()?.getCapsuleView()?.let {
            applyCapsule(it, layoutFlags(appConfig, pagePath))
            it.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(pagePath), !appConfig.isHideNavigationBarCloseButton(pagePath))
        }
        attachVConsoleView(null)
        val tabBar = hostTabBar() ?: return
        if (isTabBarPage() && tabBar.parent !== tabBarContainer) {
            (tabBar.parent as? ViewGroup)?.removeView(tabBar)
            tabBarContainer.addView(tabBar, FrameLayout.LayoutParams(MATCH, WRAP))
        }
        if (isTabBarPage()) tabBar.selectPage(pagePath)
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

    /** Shows or hides the tab bar (animated by a fade when asked). */
    fun setTabBarVisible(visible: Boolean, animation: Boolean) {
        val tabBar = hostTabBar() ?: return
        tabBar.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible && animation) {
            tabBar.alpha = 0f
            tabBar.animate().alpha(1f).start()
        }
    }

    fun setRedDot(index: Int, visible: Boolean) {
        hostTabBar()?.setRedDot(index, visible)
    }

    /** A null text removes the item's badge. */
    fun setBadge(index: Int, text: String?) {
        hostTabBar()?.setBadge(index, text)
    }

    fun setTabBarStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) {
        hostTabBar()?.setStyle(color, selectedColor, backgroundColor, borderStyle)
    }

    /** A null text keeps the item's text; the icons are paths in the applet's package. */
    fun setTabBarItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        hostTabBar()?.setItem(index, text, iconPath, selectedIconPath)
    }

    /** The host's tab bar, once the app's configuration has made it. */
    private fun hostTabBar(): TabBar? = (host as? AppHost)?.let { runCatching { it.tabBar }.getOrNull() }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /** Layout flags (layoutFlags): no navigation bar, no capsule, the whole screen, white bar text. */
        const val FLAG_HIDE_NAVIGATION_BAR = 1
        const val FLAG_HIDE_CAPSULE = 2
        const val FLAG_FULLSCREEN = 4
        const val FLAG_LIGHT_TEXT = 8

        /** A page's layout flags from its window settings (path null: the global window's). */
        fun layoutFlags(appConfig: AppConfig, path: String?): Int {
            val style = appConfig.getWindowValue(path, "navigationStyle") ?: "default"
            var flags = 0
            if (style != "default") flags = flags or FLAG_HIDE_NAVIGATION_BAR
            if (style != "default" && style != "custom" && style != "customV2") flags = flags or FLAG_HIDE_CAPSULE
            if (appConfig.getWindowValue(path, "fullscreen") == "true") flags = flags or FLAG_FULLSCREEN or FLAG_HIDE_NAVIGATION_BAR
            if (appConfig.getWindowValue(path, "navigationBarTextStyle") == "white") flags = flags or FLAG_LIGHT_TEXT
            return flags
        }

        /** The bar's background: navigationBarBackgroundColor, white when not set. */
        fun backgroundColor(appConfig: AppConfig, path: String?): Int =
            ColorUtil.parseColor(appConfig.getWindowValue(path, "navigationBarBackgroundColor") ?: "#ffffff")

        /** The navigation bar as the flags say (under the SDK's settings, finAppConfig): shown or not, white or black text. */
        fun applyNavigationBar(@Suppress("UNUSED_PARAMETER") finAppConfig: FinAppConfig, navigationBar: NavigationBar, flags: Int) {
            navigationBar.visibility = if (flags and FLAG_HIDE_NAVIGATION_BAR != 0) View.GONE else View.VISIBLE
            navigationBar.setTextColor(if (flags and FLAG_LIGHT_TEXT != 0) Color.WHITE else Color.BLACK)
        }

        /** The window: the status bar hidden when fullscreen, its icons dark under a default bar with black text. */
        fun applyWindow(host: Host, navigationStyle: String, fullscreen: Boolean, flags: Int) {
            val window = host.activity.window
            if (fullscreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            val decor = window.decorView
            val darkIcons = navigationStyle == "default" && flags and FLAG_LIGHT_TEXT == 0
            @Suppress("DEPRECATION")
            decor.systemUiVisibility = if (darkIcons) {
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }

        /** The capsule: hidden, or white buttons over a bar with white text, else dark ones. */
        fun applyCapsule(capsuleView: CapsuleView, flags: Int) {
            capsuleView.visibility = if (flags and FLAG_HIDE_CAPSULE != 0) View.GONE else View.VISIBLE
            capsuleView.setButtonStyle(if (flags and FLAG_LIGHT_TEXT != 0) "light" else "dark")
        }
    }
}
