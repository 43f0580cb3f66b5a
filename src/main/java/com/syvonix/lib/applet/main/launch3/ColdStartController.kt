/*
 * Runs the cold start of an applet once its state is created. onCreate hands off to openApplet,
 * which sets up storage, cache, the context and logging, waits for the home activity to hand over
 * its content view, and then builds the window, capsule and loading page. If no error was passed
 * in, it checks the session, registers the broadcast receivers and starts the runtime; otherwise
 * it enters the error page. Either way it ends by reporting process details to the service over
 * AIDL. Views that FinAppHomeActivity preloaded are taken by polling its fields and then clearing
 * them, so each one is consumed only once.
 */
package com.syvonix.lib.applet.main.launch3

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.favorite.FavoriteManager
import com.syvonix.lib.applet.ipc.AppletProcessInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.cookieJarMap
import com.syvonix.lib.applet.modules.ext.enableDisplayCutout
import com.syvonix.lib.applet.modules.ext.isHideLandscapeStatusBar
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.LogDelegateHolder
import com.syvonix.lib.applet.modules.log_delegate.LogDelegateRegistry
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.store.cookie.PersistentCookieJar
import com.syvonix.lib.applet.utils.NetworkStateListener
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.page.HostWebView

/**
 * 冷启动时调用的状态。
 *
 */
internal class ColdStartController(
    host: Host,
    private val error: Error?
) : AbsFinAppletState(host) {
    /**
     * The super.onCreate call happens inside openApplet, after setupWindow, not here.
     */
    override fun onCreate() {
        openApplet()
    }

    /**
     * Called only when the controller was built without an error. It wires connectivity broadcasts
     * through host.networkStateMonitor to hostRuntime, and registers host.webViewReceiver for
     * JS-bridge and cookie actions. Both receivers are registered with the permission from
     * broadcastPermission.
     */
    private fun registerReceivers() {
        // 注册网络状态广播接收器
        val networkStateMonitor = host.networkStateMonitor
        activity2.registerReceiverCompat(
            host.networkStateMonitor,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"),
            activity2.broadcastPermission(),
            null
        )
        // 增加网络状态改变监听
        networkStateMonitor.addListener(object : NetworkStateListener {
            override fun onNetworkStateChanged(isConnected: Boolean, networkType: String) {
                hostRuntime.onNetworkStatusChange(isConnected, networkType)
            }
        })

        // 注册WebView接收器
        val appId = finAppInfo.appId
        // Cookie actions carry the appId as a suffix. For appId "a1", only
        // "ACTION_WEB_VIEW_SET_COOKIE.a1" and "ACTION_WEB_VIEW_REMOVE_COOKIE.a1" reach this
        // receiver, not the cookie broadcasts of other applets.
        val filter = IntentFilter("ACTION_SEND_TO_SERVICE_JS_BRIDGE").apply {
            addAction("ACTION_WEB_VIEW_REMOVE_COOKIE.$appId")
            addAction("ACTION_WEB_VIEW_SET_COOKIE.$appId")
        }
        activity2.registerReceiverCompat(
            host.webViewReceiver,
            filter,
            activity2.broadcastPermission(),
            null
        )
    }

    /**
     * Picks the loading page and adds it to the container. A FinAppHomeActivity may already supply
     * one. If it doesn't, this polls until the activity provides one or reports ready; when ready
     * it creates its own. The activity's field is then cleared so the page is not used twice.
     */
    private fun setupLoadingPage() {
        fun loadLoadingPage() {
            // The configured class must have a public constructor that takes exactly one Context,
            // or getConstructor throws. With no uiConfig or no class set,
            // FinAppletDefaultLoadingPage is used.
            val customLoadingPage = finAppConfig.uiConfig?.loadingLayoutCls
                ?: FinAppletDefaultLoadingPage::class.java.name
            val clazz = Class.forName(customLoadingPage)
            val constructor = clazz.getConstructor(Context::class.java)
            host.loadingPage = constructor.newInstance(activity2) as IFinAppletLoadingPage
        }

        if (activity2 is FinAppHomeActivity) {
            val loadingPage = (activity2 as FinAppHomeActivity).loadingPage
            if (loadingPage == null) {
                val startTime = System.currentTimeMillis()
                // 等待首页提供loading页，首页就绪后仍未提供则自行创建
                var waitedLoadingPage: IFinAppletLoadingPage? = null
                // Readiness is checked before each 1 ms sleep. An activity that is already ready
                // therefore gets a created page at once, with no wait and no look at its field.
                while (waitedLoadingPage == null) {
                    if ((activity2 as FinAppHomeActivity).isReady) {
                        loadLoadingPage()
                        break
                    }
                    try {
                        Thread.sleep(1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    waitedLoadingPage = (activity2 as FinAppHomeActivity).loadingPage
                }
                // On the break path waitedLoadingPage stays null and host.loadingPage was already
                // set by loadLoadingPage, so only a page handed over by the activity is logged and
                // assigned here.
                if (waitedLoadingPage != null) {
                    val duration = System.currentTimeMillis() - startTime
                    FLog.d(popupTag, "set loading page waiting end, waiting time:$duration")
                    host.loadingPage = waitedLoadingPage
                }
            } else {
                host.loadingPage = loadingPage
            }
            (activity2 as FinAppHomeActivity).loadingPage = null
        } else {
            loadLoadingPage()
        }

        // 添加loading部分布局
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT)
        // Inserted at child index 1, so it sits above the container's first child and below any
        // children added after it.
        host.containerLayout.addView(
            loadingPage,
            1,
            layoutParams
        )
    }

    /**
     * Components get neither a loading page nor the app info refresh.
     */
    private fun prepareLoading() {
        if (host.isComponent) {
            return
        }
        setupLoadingPage()
        host.refreshAppInfo()
    }

    /**
     * Must run before super.onCreate in openApplet. It also calls prepareLoading, so the loading
     * page is attached only after the float window and capsule are configured.
     */
    private fun setupWindow() {
        if (!host.isComponent) {
            val capsuleLayout = activity2.findViewById<FrameLayout>(R.id.capsuleLayout)
            ViewCompat.setOnApplyWindowInsetsListener(capsuleLayout, OnApplyWindowInsetsListener { v, insets ->
                /**
                 * 对于以下情况不应该给statusBar留出顶部padding
                 * 1. 隐藏状态栏并且为横屏
                 * 2. 页面是 横屏，并且大屏
                 */
                val statusBarHeightInset = insets.systemWindowInsetTop
                // Worked case: a top inset of 60 px normally becomes 60 px of top padding on the
                // capsule layout. On a tablet fixed to portrait whose page manager reports
                // "landscape", the padding drops to 0.
                var statusBarHeight = statusBarHeightInset
                if (activity2.isHideLandscapeStatusBar(finAppConfig.uiConfig)) {
                    statusBarHeight = 0
                }
                if (activity2.isTablet() && host.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    if (host.getPageManager()?.orientation == "landscape") {
                        statusBarHeight = 0
                    }
                }
                v.setPadding(v.paddingLeft, statusBarHeight, v.paddingRight, v.paddingBottom)
                insets
            })
            activity2.enableDisplayCutout()
        }

        // Components and float mode leave the status bar as it is. Otherwise the status bar is
        // black in the "dark" theme and white in any other mode.
        if (!host.isComponent && !finAppConfig.isFloatMode) {
            val statusBarColor = if (ThemeModeUtil.getCurrentThemeMode(activity2) == "dark") {
                Color.BLACK
            } else {
                Color.WHITE
            }
            activity2.updateStatusBar(finAppConfig.uiConfig, null, statusBarColor)
        }

        (activity2 as? FinAppHomeActivity)?.configFloatWindow(host.containerLayout)
        capsuleView?.let {
            bindCapsuleView(it)
        }

        prepareLoading()

        (host as? AppHost)?.updateTaskDescription()
        if (!host.isComponent) {
            // Falls back to UI_MODE_NIGHT_NO when the configuration is null.
            host.setUiMode(activity2.resources.configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_NO)
        }
    }

    private fun openApplet() {
        StorageUtil.initStorage(
            activity2,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.appId)
        AppletCache.init()

        var finAppletInner: FinApplet? = null
        var finAppletInfoUpdated = false
        // The stored record is looked up only when no avatar is known. Its name and icon are
        // applied further down, and only if the background lookup has assigned finAppletInner by
        // then.
        if (finAppInfo.appAvatar.isNullOrEmpty()) {
            runAsync {
                finAppletInner = appStorage.findApplet(
                    finAppInfo.appId,
                    finAppInfo.appType
                )
            }
        }

        // init runs here and setup runs later, with host.isRelaunch, after logging is configured.
        host.finContext.init()

        if (activity2 is FinAppHomeActivity) {
            // Blocks with 1 ms sleeps until the home activity has set its content view, then
            // clears the field so the view is taken only once.
            if ((activity2 as FinAppHomeActivity).contentView == null) {
                val startTime = System.currentTimeMillis()
                while ((activity2 as FinAppHomeActivity).contentView == null) {
                    try {
                        Thread.sleep(1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val duration = System.currentTimeMillis() - startTime
                FLog.d(popupTag, "set content view waiting end, waiting time:$duration")
            }
            (activity2 as FinAppHomeActivity).contentView = null
        } else {
            // Activities other than FinAppHomeActivity inflate the container layout themselves
            // into host.containerLayout and hide the capsule layout.
            val container = activity2.layoutInflater.inflate(R.layout.fin_applet_layout_container, host.containerLayout)
            val capsuleLayout = container.findViewById<FrameLayout>(R.id.capsuleLayout)
            capsuleLayout.visibility = View.GONE
        }
        (host as? AppHost)?.initFloatingView()

        with(finAppInfo) {
            FLog.init(activity2, appId, finAppConfig)
            LogDelegateHolder.consoleDelegate.setConfig(finAppConfig)
            LogDelegateRegistry.fileDelegate.setConfig(finAppConfig)
            val popup = String.format("Applet [%s] open", appId)
            FLog.d(popupTag, popup)
        }

        host.finContext.setup(host.isRelaunch)
        // notifyReady goes out on a background task, right after finContext.setup.
        runAsync {
            notifyReady()
        }

        setupWindow()
        super.onCreate()
        // A non-null error skips the session check, the cookie clearing, the receivers and the
        // runtime start, and goes straight to the error page.
        if (error == null) {
            if (!host.isComponent && !host.isRelaunch) {
                // Session checks apply only to a fresh, non-component launch; a relaunch skips
                // them.
                checkSession(activity2.intent)
            }
            // The safe cast yields null when no jar is stored for this appId, and then nothing is
            // cleared.
            val cookieJar = cookieJarMap[finAppInfo.appId] as PersistentCookieJar?
            cookieJar?.clearSession(finAppInfo.appId)
            registerReceivers()
            // Either a name or an icon on its own is enough to set finAppletInfoUpdated and
            // trigger one refreshAppInfo call.
            finAppletInner?.let { finithApplet ->
                finithApplet.name?.let {
                    finAppInfo.appTitle = it
                    finAppletInfoUpdated = true
                }
                finithApplet.icon?.let {
                    finAppInfo.appAvatar = it
                    finAppletInfoUpdated = true
                }
                if (finAppletInfoUpdated) {
                    host.refreshAppInfo()
                }
            }
            runAsync {
                hostRuntime.onCreate()
            }
        } else {
            eventQueue.enterErrorPageState(error, false)
        }
        // Runs on both the normal path and the error path, so the service always hears of the
        // creation.
        notifyAppCreate()
    }

    /**
     * Gathers the process, task, host and applet details into an AppletProcessInfo and replies
     * through the AIDL callback. Nullable strings are sent as empty strings via orEmpty.
     */
    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        val hostId = host.hostId
        FLog.d(popupTag, "onAppCreate : $appId, $hostId")
        host.invokeAidlServerApi("onAppCreate") {
            val callback = this
            val pid = Process.myPid()
            val taskId = activity2.taskId
            val appType = finAppInfo.appType.orEmpty()
            val version = finAppInfo.appVersion.orEmpty()
            val md5 = finAppInfo.md5.orEmpty()
            val storeName = finAppInfo.finStoreConfig.storeName.orEmpty()
            val frameworkVersion = finAppInfo.frameworkVersion.orEmpty()
            val homeLaunch = host.isHomeLaunch
            val restartProcess = host.isRelaunch
            val fromAppId = finAppInfo.fromAppId
            val asyncInit = host.finContext.isRunningBackgroundTasks
            val appOpenTime = host.finContext.appOpenTime
            callback.reply(
                AppletProcessInfo(
                    pid, taskId, hostId, finAppInfo.codeId, appId,
                    appType, version, md5, storeName,
                    frameworkVersion, homeLaunch, restartProcess,
                    fromAppId, asyncInit, appOpenTime
                )
            )
        }
    }

    /** The runtime is set up: the service tells the applet's hosts once it knows its process. */
    private fun notifyReady() {
        val appId = finAppInfo.appId
        host.invokeAidlServerApi("notifyReady") {
            this.notifyReady(appId)
        }
    }

    private fun bindCapsuleView(capsuleView: CapsuleView) {
        // Requires the host to be an AppHost; the cast throws otherwise.
        val host = host as AppHost
        // The "more" button shows once a page does (HostWebView.onShow); the favourite state its
        // menu shows is asked of the store meanwhile.
        capsuleView.setButtonsVisible(false, !host.isTransitionCloseButtonHidden())
        FavoriteManager.instance.fetchFavoriteState(host)
        capsuleView.setOnMoreButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (host.currentPage as? HostWebView)?.showMoreMenu()
            }
        })
        capsuleView.setOnCloseButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                host.onCapsuleCloseClicked()
                // 清理小程序失败页面缓存资源
                (eventQueue.getCurrentState() as? FailureState)?.clearAppletCache()
            }
        })
        // Light capsule buttons are used only in the dark theme, when uiConfig follows the theme
        // automatically and no custom loading layout class is configured.
        if (ThemeModeUtil.getCurrentThemeMode(activity2) == "dark") {
            val uiConfig = finAppConfig.uiConfig
            if (uiConfig != null && ThemeModeUtil.isThemeStyleAuto(uiConfig)
                && uiConfig.loadingLayoutCls == null) {
                capsuleView.setButtonStyle("light")
            }
        }
    }

    /**
     * Compares the intent's "sessionId" extra (empty when absent) with the service's. For example,
     * an intent without the extra against a service value of "s2" counts as a mismatch. On a
     * mismatch, an applet bound to the main process is marked killed and a non-cancelable dialog
     * is shown. Otherwise the host simply adopts the service's session id.
     */
    private fun checkSession(intent: Intent) {
        val extraSessionId = intent.getStringExtra("sessionId").orEmpty()
        host.invokeAidlServerApi("getSessionId") {
            val callback = this
            val sessionId = callback.sessionId()
            FLog.d(popupTag, "sessionId:" + sessionId
                    + ",extraSessionId:" + extraSessionId
                    + ", " + (extraSessionId == sessionId))
            if (sessionId != extraSessionId) {
                if (finAppConfig.isBindAppletWithMainProcess) {
                    host.markKilled(true)
                    FLog.d(popupTag, "onAppCreate,different sessionId ,kill process")
                    val appId = finAppInfo.appId
                    callback.reply(appId)
                    // The configured killAppletProcessNotice takes precedence over the bundled
                    // string. Confirming kills this appId's process through the callback and then
                    // restarts the applet.
                    AlertDialog.Builder(activity2)
                        .setMessage(finAppConfig.killAppletProcessNotice
                            ?: activity2.getString(R.string.fin_applet_app_closed_need_reopen_applet).orDefault())
                        .setPositiveButton(activity2.getString(R.string.fin_picker_confirm), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                callback.killProcess(appId)
                                host.restartApplet()
                            }
                        })
                        .setCancelable(false)
                        .show()
                } else {
                    host.updateSessionId(sessionId)
                }
            }
        }
    }

    companion object {
        /**
         * Used as the log tag for every FLog call in this controller.
         */
        private const val popupTag = "ColdStartState"
    }
}
