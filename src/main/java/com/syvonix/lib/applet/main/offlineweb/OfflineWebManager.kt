/*
 * Shows an offline web page inside an applet activity. It inflates a container holding a
 * navigation bar and a web layout, and applies window, navigation-bar and capsule settings read
 * from a local web.json. It then builds a URL from packageExtConfig.json and loads it into the web
 * view. bindListeners places the web layout into the container's webContainer and wires up the
 * capsule, the back button and window insets. The more menu is attached on the first show, then
 * repositioned on each orientation change that the container reports. Key events go to an
 * accessibility overlay only when the applet enables accessibility.
 */
package com.syvonix.lib.applet.main.offlineweb

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.page.HostWebView
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.ImageCompressUtils
import com.syvonix.lib.applet.modules.ext.isHideLandscapeStatusBar
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.utils.PackageFiles
import com.syvonix.lib.applet.widget.AccessibilityView
import com.syvonix.lib.applet.widget.OrientationListenLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * 离线网页管理器
 * 管理网页内容的展示、导航栏、胶囊按钮、更多菜单等
 */
class OfflineWebManager(
    private val host: AppHost,
    private val apisManager: ApisManager
) : OrientationListenLayout.OnOrientationChangedListener {

    private val activity = host.activity
    private val appConfig = host.appConfig
    /**
     * Guards the cold-start success transition and event so they happen at most once per manager,
     * even if loadContent runs again.
     */
    private var coldStartReported = false

    /**
     * Configured navigation bar title, read once; when it is empty, the page's own title is shown
     * instead (see onTitleReceived).
     */
    private val title: String by lazy {
        appConfig.getNavigationBarTitleText(null)
    }

    // 网页加载的URL（origin + 文件路径）
    var loadedUrl: String? = null
        /**
         * Set only by loadContent, to the exact URL passed to the web view, including any query
         * string.
         */
        private set
    var pageTitle: String? = null
    var pageSubtitle: String? = null
    /**
     * Defaults to the time this manager is created; nothing in this class updates it.
     */
    var startTime: Long = System.currentTimeMillis()
    // origin，用于拼接离线网页的加载地址
    var baseUrl: String = "https://offline-web.example"
        /**
         * loadContent replaces this with the scheme and authority of originUrl when that parses as
         * http or https; otherwise this default remains.
         */
        private set

    /**
     * Inflated against the host root layout without attaching it, so the root's layout params
     * apply but placement is left to the caller; the bar starts adapted to the capsule with its
     * back button hidden.
     */
    internal val container: ViewGroup by lazy {
        val container = activity.layoutInflater
            .inflate(R.layout.fin_applet_offline_web, host.getRootLayout(), false) as ViewGroup
        container.findViewById<NavigationBar>(R.id.navigationBar).setAdaptToCapsule(true)
        container.findViewById<NavigationBar>(R.id.navigationBar).setLeftButtonVisible(false)
        container
    }

    /**
     * Resolved from container, so the first access also inflates the container.
     */
    private val navigationBar: NavigationBar by lazy {
        container.findViewById<NavigationBar>(R.id.navigationBar)
    }

    /**
     * Navigation callbacks refresh the back button; a received title fills the bar only when no
     * configured title exists.
     */
    internal val webLayout: FinHTMLWebLayout by lazy {
        FinHTMLWebLayout(
            host, apisManager, null,
            null,
            object : FinHTMLWebLayout.Listener {
                override fun onNavigated() {
                    updateLeftButtonVisibility()
                }

                override fun onTitleReceived(title: String) {
                    if (this@OfflineWebManager.title.isEmpty()) {
                        navigationBar.setTitle(title)
                    }
                }
            }
        )
    }

    /**
     * Looked up in the activity's view hierarchy rather than in container, so the capsule must
     * already exist in the activity on first access.
     */
    private val capsuleView: CapsuleView by lazy {
        activity.findViewById<CapsuleView>(R.id.capsuleView)
    }
    /**
     * Created on first use; only attachMoreMenu adds it to the view tree.
     */
    private val moreMenu: AbsMoreMenu by lazy {
        AbsMoreMenu.create(host)
    }
    private var accessibilityView: AccessibilityView? = null
    /**
     * True once moreMenu is in container; updateLayoutForOrientation does nothing until then.
     */
    private var menuAdded = false

    private fun attachMoreMenu() {
        // Makes repeated show calls add the menu to container at most once.
        if (menuAdded) return
        menuAdded = true
        val rlParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Full-size params pinned to the parent bottom; the top alignment is added or removed
        // later according to orientation.
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        container.addView(moreMenu, rlParams)
        moreMenu.setMoreMenuListener(OfflineMoreMenuOptions())
        // Applies the current orientation at attach time, so the menu's position is right before
        // any orientation change is reported.
        updateLayoutForOrientation(activity.screenOrientation())
    }

    /**
     * Decides bar and capsule visibility from windowFullscreen and windowNavigationStyle;
     * fullscreen takes precedence over any style.
     */
    private fun applyNavigationStyle() {
        val fullscreen = appConfig.windowFullscreen
        val navigationStyle = appConfig.windowNavigationStyle

        if (fullscreen) {
            navigationBar.setNavigationStyle(navigationStyle)
            navigationBar.visibility = View.GONE
            return
        }

        // For example, "custom" hides the bar but leaves the capsule as configured, "default"
        // shows the bar, and any other value forces style hide and also hides the capsule.
        when (navigationStyle) {
            "custom",
            "customV2" -> {
                navigationBar.setNavigationStyle(navigationStyle)
                navigationBar.visibility = View.GONE
            }
            "default" -> {
                //  先将导航样式修改为 default
                navigationBar.setNavigationStyle("default")
                // 显示导航栏
                navigationBar.visibility = View.VISIBLE
            }
            else -> {
                //  先将导航样式修改为 hide
                navigationBar.setNavigationStyle("hide")
                // 导航强制隐藏
                navigationBar.visibility = View.GONE
                // 右上角胶囊按钮隐藏
                capsuleView.visibility = View.GONE
            }
        }
    }

    /**
     * The back button is shown only while the web view has history to go back to; this runs after
     * each navigation.
     */
    private fun updateLeftButtonVisibility() {
        if (webLayout.canGoBack()) {
            navigationBar.setLeftButtonVisible(true)
        } else {
            navigationBar.setLeftButtonVisible(false)
        }
    }

    fun bindListeners() {
        // 显示更多菜单
        capsuleView.setOnMoreButtonClickListener(View.OnClickListener {
            // When a process-wide capsule handler is registered, it takes over the more button
            // entirely and the built-in menu is never attached.
            val capsuleHandler = FinAppProcessClient.capsuleHandler
            if (capsuleHandler != null) {
                // capsuleHandler 存在，交给它处理
                capsuleHandler.onMoreButtonClick(
                    this@OfflineWebManager.activity,
                    host.appId,
                    CapsuleHandler.MoreButtonClickHandler(host)
                )
            } else {
                show()
            }
        })

        // 导航栏的返回按钮点击事件
        navigationBar.setOnLeftButtonClickListener(View.OnClickListener {
            // 网页返回
            webLayout.goBack()
        })

        // 刘海屏和 statusbar 的兼容
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, object : OnApplyWindowInsetsListener {
            // Pads only the top of the bar by the system window inset, keeps the other sides, and
            // returns the insets unconsumed; when uiConfig hides the landscape status bar, the top
            // pad is 0.
            override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets.apply {
                val topInset = if (!activity.isHideLandscapeStatusBar(host.finAppConfig.uiConfig)) {
                    systemWindowInsetTop
                } else {
                    0
                }
                v.setPadding(v.paddingLeft, topInset, v.paddingRight, v.paddingBottom)
            }
        })

        // Asks for insets to be dispatched now, so the padding applies without waiting for another
        // inset change.
        ViewCompat.requestApplyInsets(navigationBar)

        val webContainer = container.findViewById<OrientationListenLayout>(R.id.webContainer)
        // The container reports orientation changes here, which drives updateLayoutForOrientation.
        webContainer.setOnOrientationChangedListener(this)
        // -1 is MATCH_PARENT for both width and height.
        webContainer.addView(webLayout, -1, -1)

        // enableAccessibility is nullable, so only an explicit true adds the overlay, which is
        // raised above the web layout.
        if (host.finAppInfo.enableAccessibility == true) {
            accessibilityView = AccessibilityView(activity)
            webContainer.addView(accessibilityView, -1, -1)
            accessibilityView?.bringToFront()
        }
    }

    fun loadContent() {
        // 读取配置:下发小程序定义的导航栏样式,状态栏样式等
        val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
        // When the package is cached, web.json is first copied via PackageFiles; either way the
        // file is then looked up under miniAppSourcePath.
        val isPackageExists = AppletCache.hasPackage(host.appId)
        if (isPackageExists) {
            PackageFiles.copyFile(host, "web.json")
        }
        val webJsonFile = File(miniAppSourcePath + "/web.json")
        // Without web.json the config is not initialised, so the navigation style and bar setup
        // below are skipped while window and capsule settings still apply.
        val isWebJsonInit = if (webJsonFile.exists()) {
            val configStr = webJsonFile.readText()
            appConfig.initConfig(activity, host, configStr)
            true
        } else false
        // Flags are computed once and shared by the window, navigation-bar and capsule setup so
        // all three agree.
        val flags = HostWebView.layoutFlags(appConfig, null)
        applyWindowConfig(flags)
        if (isWebJsonInit) {
            applyNavigationStyle() // * 根据导航样式隐藏导航栏
            applyNavigationBarConfig(flags)
        }
        applyCapsuleConfig(flags)

        // 加载网页 - 先从本地文件读取 packageExtConfig.json
        if (isPackageExists) {
            PackageFiles.copyFile(host, "packageExtConfig.json")
        }
        
        // 构建 packageExtConfig.json 文件路径
        val packageExtConfigFile = File(miniAppSourcePath + "/packageExtConfig.json")

        // A missing packageExtConfig.json ends loading early: nothing is loaded, loadedUrl is
        // unchanged and no cold start is reported.
        if (!packageExtConfigFile.exists()) {
            FLog.e("OfflineWebManager", "loadContent config file not exists")
            return
        }

        // 从配置中获取离线网页根目录和入口文件
        val config = JSONObject(packageExtConfigFile.readText())

        // optString returns an empty string for missing keys; an empty queryParams means no query
        // is appended.
        val miniprogramRoot = config.optString("miniprogramRoot")
        val entryFile = config.optString("entryFile")
        val queryParams = config.optString("queryParams")
        
        // 从配置中读取 originUrl 作为加载地址的 origin
        try {
            // A missing originUrl falls back to the default; any other scheme, or an unparseable
            // URL, is logged and leaves baseUrl as it was.
            val originUrl = config.optString("originUrl", "https://offline-web.example")
            if (originUrl.isNotEmpty()) {
                val urlParts = URL(originUrl)
                val protocol = urlParts.protocol
                if (protocol == "https" || protocol == "http") {
                    // 使用原始协议和host，替换掉path、query和fragment
                    baseUrl = "$protocol://${urlParts.authority}"
                } else {
                    FLog.e("OfflineWebManager", "originUrl protocol is not http/https")
                }
            }
        } catch (e: Exception) {
            FLog.e("OfflineWebManager", "originUrl format error", e)
        }
        
        FLog.d("OfflineWebManager", "loadContent miniprogramRoot:$miniprogramRoot entryFile:$entryFile queryParams:$queryParams originUrl:$baseUrl")
        // 加载本地HTML文件
        val htmlFile = File(miniAppSourcePath + "/" + miniprogramRoot, entryFile)
        val htmlPath = htmlFile.absolutePath
        val fullUrl = "$baseUrl/finofflineweb${htmlPath}"
        val urlWithQuery = if (queryParams.isNotEmpty()) {
            "$fullUrl?$queryParams"
        } else {
            fullUrl
        }
        
        webLayout.webView.loadUrl(urlWithQuery)
        // Recorded after the load call, so it holds the last URL actually requested.
        loadedUrl = urlWithQuery

        // Only the first load that gets this far reports cold start and moves the host to its
        // success state.
        if (!coldStartReported) {
            FLog.d("OfflineWebManager", "transitionToSuccessState, cold start")
            coldStartReported = true
            host.transitionToSuccessState()
            host.appletEvents.reportEvent("cold_start", "", map = null)
        }
    }

    /**
     * Reapplies only the window settings; the navigation bar and capsule are left as they are.
     */
    fun refreshConfig() {
        val flags = HostWebView.layoutFlags(appConfig, null)
        applyWindowConfig(flags)
    }

    override fun onOrientationChanged(orientation: Int) {
        updateLayoutForOrientation(orientation)
    }

    private fun applyNavigationBarConfig(flags: Int) {
        HostWebView.applyNavigationBar(host.finAppConfig, navigationBar, flags)
        navigationBar.setBackgroundColor(HostWebView.backgroundColor(appConfig, null))
        navigationBar.setTitle(title)
    }

    private fun applyWindowConfig(flags: Int) {
        val navigationStyle = appConfig.windowNavigationStyle
        val fullscreen = appConfig.windowFullscreen

        HostWebView.applyWindow(host, navigationStyle, fullscreen, flags)
    }

    private fun updateLayoutForOrientation(orientation: Int) {
        // The menu's layout params exist only after attachMoreMenu, which makes the cast below
        // valid.
        if (!menuAdded) return

        moreMenu.updateOrientation(orientation)

        val params = moreMenu.layoutParams as RelativeLayout.LayoutParams

        // In portrait or float mode, the menu spans from webContainer's top to the container
        // bottom; otherwise the rule is removed and the menu fills the container.
        if (orientation == ORIENTATION_PORTRAIT || host.finAppConfig.isFloatMode) {
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.webContainer)
        } else {
            params.removeRule(RelativeLayout.ALIGN_TOP)
        }

        // Reassigning the params makes the view lay out again with the changed rule.
        moreMenu.layoutParams = params
    }

    private fun applyCapsuleConfig(flags: Int) {
        HostWebView.applyCapsule(capsuleView, flags)
        // After the flag-driven capsule setup, the more and close buttons are toggled separately
        // from config, then the capsule is attached to the bar.
        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(null), !appConfig.isHideNavigationBarCloseButton(null))
        navigationBar.attachCapsuleView(capsuleView, null)
    }

    fun destroy() {
        // Releases the web view; the container and menu views are not touched here.
        webLayout.webView.destroy()
    }

    fun forwardKeyEvent(keyEvent: KeyEvent?) {
        // Does nothing when no accessibility overlay was created.
        accessibilityView?.forwardKeyEvent(webLayout.webView, keyEvent)
    }

    fun handleKeyEvent(keyEvent: KeyEvent?): Boolean {
        if (host.finAppInfo.enableAccessibility == true) {
            // Returns true only when accessibility is enabled and the overlay handles the event;
            // otherwise returns false.
            return accessibilityView?.handleKeyEvent(keyEvent) ?: false
        }
        return false
    }

    fun show() {
        // Attaches the menu on first use, so show is the only path that adds it to the view tree.
        attachMoreMenu()
        moreMenu.show()
    }

    /**
     * 截图当前 WebView 内容
     */
    fun snapshot(compress: Boolean): Bitmap? {
        // The compress flag is passed straight to ImageCompressUtils, and its possibly null result
        // is returned unchanged.
        return ImageCompressUtils.captureView(webLayout.webView, compress)
    }

    companion object {
        /**
         * Compared in updateLayoutForOrientation against the orientation reported by the container
         * or the activity.
         */
        private const val ORIENTATION_PORTRAIT = Configuration.ORIENTATION_PORTRAIT
    }
}
