/*
 * Runs one applet inside its activity, on top of Host. It covers the applet's lifecycle, its
 * closing and task moves, its views and its launch reporting. A main-looper handler polls until
 * the page is ready, then drops the loading view. The transition animations come from the remote
 * server, and moveTaskToFront, moveToBack and close apply them. Offline-web applets go through
 * pageHost and games through the game manager; every other applet falls back to Host for page info
 * and screenshots. The capsule, the tab bar, the floating layer and the task description are views
 * or settings that callers drive directly.
 */
package com.syvonix.lib.applet.main.host

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FloatingLayer
import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.event.FinAppletApiEvent
import com.syvonix.lib.applet.main.event.FinAppletApiEventHandler
import com.syvonix.lib.applet.main.event2.EventHandler.EventHandleStatus
import com.syvonix.lib.applet.main.game.GameWebPage
import com.syvonix.lib.applet.main.offline.OfflineWebHost
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.orientation.OrientationController
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addFlagsIf
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orDefaultFrom
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.PageEventInfo
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.UsingType
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.utils.ApplicationUtils
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ReflectUtils

class AppHost(
    override val activity: FinAppHomeActivity,
    finAppInfo: FinAppInfo,
    restore: Boolean,
    fromNotification: Boolean,
    path: MutableList<String>?,
    error: Error?
) : Host(activity, finAppInfo, restore, fromNotification, path, error) {

    /**
     * Looked up in the root layout on first access, so it needs the root layout to be inflated
     * before anything touches the capsule.
     */
    val capsuleView: CapsuleView by lazy {
        getRootLayout().findViewById<CapsuleView>(R.id.capsuleView)
    }

    private val gameManager: GameManager by lazy {
        GameManager.obtain(activity)
    }

    /**
     * Assigned only once the applet config has initialized (see setupTabBar). Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var tabBar: TabBar

    private companion object {

        private const val TAG = "AppHost"

        /**
         * The only message the handler acts on. Each delivery makes scheduleClose run again.
         */
        private const val MSG_CLOSE = 0x6000

    }

    /**
     * Holds the resource ids under the keys toFrontEnterAnim, toFrontExitAnim, toBackEnterAnim and
     * toBackExitAnim. When it is null, no custom transition is applied, and a missing key is read
     * as 0, meaning no animation.
     */
    private var animations: Map<String, Int>? = null

    /**
     * Set only after the offline web host has loaded. While it is null, every pageHost-based call
     * here does nothing or yields null.
     */
    var pageHost: OfflineWebHost? = null
        private set
    private var floatingView: FloatingLayer? = null

    /**
     * Becomes true on the first closeNow, so loadingPage.onPageReady fires at most once.
     */
    private var viewRemoved = false
    /**
     * Stays null until onCreate calls initHandler. Before that, scheduleClose cannot re-post
     * itself.
     */
    private var handler: Handler? = null

    /**
     * Receives the avatar load for updateTaskDescription. Only a successful load produces a second
     * task description, so a failed load keeps the label with no icon.
     */
    private inner class BitmapTaskCallback(
        val applyTaskDescription: (String, Bitmap?) -> Unit,
        val label: String
    ) : BitmapCallback {

        private inner class BitmapUpdateRunnable(val bitmap: Bitmap) : Runnable {

            override fun run() {
                applyTaskDescription(label, bitmap)
            }
        }

        override fun onLoadFailure() {
        }

        override fun onLoadSuccess(r: Bitmap) {
            // The image loader may call back off the main thread, and setTaskDescription is posted
            // to the UI thread.
            activity.runOnUiThread(BitmapUpdateRunnable(r))
        }
    }

    /**
     * Records the launch for non-offline applets. Any blank field of finAppInfo is filled from the
     * stored applet info.
     */
    private fun reportLaunchEvent(finAppInfo: FinAppInfo) {
        try {
            if (finAppInfo.finStoreConfig.isOffline) {
                return
            }

            val currentInfo = FinAppClient.appletApiManager.getAppletInfo(finAppInfo.appId)

            eventRecorder.updateEvent(
                finAppInfo.appId.orEmpty(),
                finAppInfo.appVersion.orDefault(currentInfo?.appVersion.orEmpty()),
                if (finAppInfo.sequence == -1) currentInfo?.sequence ?: -1 else finAppInfo.sequence,
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion.orDefault(currentInfo?.frameworkVersion.orEmpty()),
                finAppInfo.groupId.orDefault(currentInfo?.groupId.orEmpty()),
                finAppInfo.finStoreConfig.apiServer,
                System.currentTimeMillis(),
                finAppInfo.from
            )
        } catch (e: Exception) {
            // A failed report is only printed, so a restart or launch is never blocked by it.
            e.printStackTrace()
        }
    }

    /**
     * Polls every 20 ms through MSG_CLOSE until isPageReady is true, then removes the loading
     * view. removeCloseMessages stops the polling.
     */
    private fun scheduleClose() {
        if (isPageReady()) {
            closeNow()
        } else {
            handler?.sendEmptyMessageDelayed(MSG_CLOSE, 20L)
        }
    }

    private fun moveToBack(noAnim: Boolean): Boolean {
        KeyboardUtils.hideKeyboard(activity)
        // Passing true moves the whole task back even when this activity is not the task root.
        val success = activity.moveTaskToBack(true)
        if (noAnim) {
            // Passing 0 and 0 suppresses the system transition entirely.
            activity.overridePendingTransition(0, 0)
        } else {
            animations?.let {
                activity.overridePendingTransition(it["toBackEnterAnim"] ?: 0, it["toBackExitAnim"] ?: 0)
            }
        }
        return success
    }

    private fun closeNow() {
        // The loading view is taken out only when its page reports it has finished. The removal is
        // posted to the UI thread because this can run from the handler or other callers.
        if (hasLoadingView() && loadingPage?.isFinished() == true) {
            activity.runOnUiThread {
                getRootLayout().removeView(getLoadingView())
            }
        }
        if (!viewRemoved) {
            loadingPage?.onPageReady()
        }
        viewRemoved = true
    }

    private fun initHandler() {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == MSG_CLOSE) {
                    scheduleClose()
                }
            }
        }
    }

    /**
     * Relaunches at the config's root path. The event is queued through dispatchApiEvent, so the
     * relaunch waits behind any event already being handled.
     */
    fun reLaunch() {
        val path = appConfig.rootPath
        val controller = object : FinAppletApiEventHandler() {
            override fun handle(finAppletApiEvent: FinAppletApiEvent): EventHandleStatus {
                val api = getPageManager()
                // Returning WAIT_FOR_CANCEL holds the event queue until the relaunch completes. If
                // nothing consumes the event, the relaunch is tried directly.
                return if (api?.tryReLaunch() == true) {
                    EventHandleStatus.WAIT_FOR_CANCEL
                } else {
                    EventHandleStatus.HANDLE_NEXT_EVENT
                }
            }
        }
        val event = FinAppletApiEvent("reLaunch", path, false, true, controller)
        dispatchApiEvent(event) { consumed ->
            if (!consumed) {
                getPageManager()?.tryReLaunch()
            }
        }
    }

    fun removeCloseMessages() {
        handler?.removeMessages(MSG_CLOSE)
    }

    fun sendNavigationBarCloseEvent() {
        // The applet is closed locally first; the remote process only then learns of the button
        // press. A RemoteException there does not undo the close.
        close()
        invokeAidlServerApi("onNavigationBarCloseButtonClicked") {
            try {
                onNavigationBarCloseButtonClicked(appId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
    }

    fun getFloatingView(): FloatingLayer? = floatingView

    fun isViewRemoved(): Boolean = viewRemoved

    fun initFloatingView() {
        floatingView = FloatingLayer(this)
        // Here -1 is MATCH_PARENT, so the floating layer covers the whole content layout.
        getContentLayout().addView(floatingView!!.getView(), FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * The page manager, and the tab bar once the applet's config is read. The screen resumed before the
     * launch made the page manager, so its callback is the active one from here on.
     */
    override fun setupViews() {
        super.setupViews()
        getPageManager()?.let { PageManager.activeCallback = it.callback }
        setupTabBar()
    }

    fun setupTabBar() {
        appConfig.addOnInitializeCallback {
            tabBar = TabBar(activity, appConfig)
        }
    }

    fun attachGameService(gameService: AppServiceView, apisManager: ApisManager) {
        gameManager.setup(gameService, apisManager)
        gameManager.attach(getContentLayout())
    }

    fun attachPageHost(apisManager: ApisManager) {
        val fragment = OfflineWebHost(this, apisManager)
        getContentLayout().addView(fragment.getContentView(), -1, -1)
        // load runs before pageHost is assigned, so any callback during load still sees pageHost
        // as null.
        fragment.load()
        pageHost = fragment
    }

    fun isTransitionCloseButtonHidden() = finAppConfig.uiConfig?.isHideTransitionCloseButton == true

    fun reloadPageHost() {
        pageHost?.reload()
    }

    /** The offline web's page loads: the launch ends there, as a cold start at that page. */
    fun transitionToSuccessState() {
        appletEvents.finAppletStateManager.enterPageLoadState("cold_start", pageHost?.getPagePath().orEmpty(), null)
    }

    /** The offline web's package is in place: its page loads. */
    fun loadOfflineWeb() {
        pageHost?.loadContent()
    }

    fun onNewIntent2(intent: Intent, noFinAppInfo: Boolean) {
        FLog.d(TAG, "onNewIntent")
        // A loading page that needs a fresh activity wins over everything else, and the intent is
        // not processed further.
        if (loadingPage?.needsRecreate() == true) {
            activity.recreate()
            return
        }
        if (!noFinAppInfo) {
            try {
                val finAppInfoStr = intent.getStringExtra("EXTRA_FIN_APP_INFO")
                if (!finAppInfoStr.isNullOrBlank()) {
                    // The new FinAppInfo arrives as JSON. If it cannot be parsed, the error is
                    // logged and the intent is still passed on to appletEvents below.
                    val info = gSon.fromJson(finAppInfoStr, FinAppInfo::class.java)
                    val oldIndexGroup = info

                    onAppInfoChanged(oldIndexGroup)
                    // When the changed info cannot run in this activity, it is recreated.
                    // Otherwise the loading page is told about the update in place.
                    if (!canReuseActivity()) {
                        activity.recreate()
                        return
                    } else {
                        loadingPage?.onAppInfoUpdated()
                    }
                }

            } catch (e: Exception) {
                FLog.e(TAG, "onNewIntent error", e)
                e.printStackTrace()
            }
        }

        appletEvents.onNewIntent(intent)

        // Refreshes the transition animations for the new launch. Unlike onCreate, a null answer
        // clears any animations kept from before, while outside the host task the old ones are
        // left as they are.
        invokeAidlServerApi("getActivityTransitionAnim") {
            if (!isInHostTask()) {
                return@invokeAidlServerApi
            }
            val anim = getActivityTransitionAnim()
            if (anim == null) {
                animations = null
                return@invokeAidlServerApi
            }
            // Each of the four entries is cast to Int, so the remote map has to hold integers
            // under all four keys.
            animations = mapOf(
                "toFrontEnterAnim" to anim["toFrontEnterAnim"] as Int,
                "toFrontExitAnim" to anim["toFrontExitAnim"] as Int,
                "toBackEnterAnim" to anim["toBackEnterAnim"] as Int,
                "toBackExitAnim" to anim["toBackExitAnim"] as Int
            )
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        FinAppEnv.onActivityCreate(appId, activity)
        OrientationController(this).onCreate()

        // The handler exists only from here on, so scheduleClose must not rely on it earlier.
        initHandler()

        // Animations are fetched only when running inside the host app's task. A null answer
        // leaves animations null.
        invokeAidlServerApi("getActivityTransitionAnim") {
            if (!isInHostTask()) {
                return@invokeAidlServerApi
            }
            val anim = getActivityTransitionAnim()
            if (anim != null) {
                animations = mapOf(
                    "toFrontEnterAnim" to anim["toFrontEnterAnim"] as Int,
                    "toFrontExitAnim" to anim["toFrontExitAnim"] as Int,
                    "toBackEnterAnim" to anim["toBackEnterAnim"] as Int,
                    "toBackExitAnim" to anim["toBackExitAnim"] as Int
                )
            }
            null
        }
    }

    override fun moveTaskToFront() {
        FLog.d(TAG, "moveTaskToFront")
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activityManager != null) {
            // With no animations, options stays null and the system's default transition is used.
            val options = animations?.let {
                ActivityOptions.makeCustomAnimation(activity, it["toFrontEnterAnim"] ?: 0, it["toFrontExitAnim"] ?: 0)
                    .toBundle()
            }
            activityManager.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION, options)
        }
    }

    /**
     * Inside the host task the activity really finishes, and noAnim is ignored there. Outside it,
     * the task only goes to the background, and noAnim decides whether the toBack animations play.
     */
    override fun close(noAnim: Boolean) {
        if (isInHostTask()) {
            onClosed()
            activity.finish()
            animations?.let {
                activity.overridePendingTransition(
                    it["toBackEnterAnim"] ?: 0,
                    it["toBackExitAnim"] ?: 0
                )
            }
        } else {
            moveToBack(noAnim)
            onClosed()
        }
    }

    override fun onResume() {
        // The callback is set before super.onResume, so anything that runs during resume already
        // sees this host's page manager as active.
        getPageManager()?.let { PageManager.activeCallback = it.callback }
        super.onResume()
        FinAppEnv.onActivityResume(appId, activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        pageHost?.onDestroy()
        FinAppEnv.onActivityDestroy(appId, activity)
    }

    /**
     * Restarts by re-sending this activity's own intent, optionally with a new page path, query
     * and session, and then finishing the current instance without any transition.
     */
    override fun restartApplet(
        sessionId: String?,
        pagePath: String?,
        query: String?
    ) {
        FLog.d(TAG, "restartApplet newSessionId:$sessionId pagePath:$pagePath query:$query")
        val intent = activity.intent
        if (pagePath.isNotEmpty()) {
            val info = buildRestartAppInfo(intent.getStringExtra("EXTRA_FIN_APP_INFO"), pagePath, query)
            if (info != null) {
                intent.putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(info))
            }
        }
        if (sessionId != null) {
            intent.putExtra("sessionId", sessionId)
        }
        if (isInHostTask()) {
            // Clearing FLAG_ACTIVITY_SINGLE_TOP makes startActivity create a new instance, instead
            // of handing the intent to this one through onNewIntent while it is still on top.
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP.inv()
        }
        // FLAG_ACTIVITY_CLEAR_TASK is added only outside the host task, where the applet has a
        // task of its own to clear.
        activity.startActivity(intent.addFlagsIf(Intent.FLAG_ACTIVITY_CLEAR_TASK) { !isInHostTask() })
        activity.finish()
        activity.overridePendingTransition(0, 0)
        reportLaunchEvent(finAppInfo)
    }

    /**
     * Intents for any other applet are ignored. With animation the activity simply finishes;
     * without it, closing waits on the page through scheduleClose.
     */
    fun handleResumeLaunch(appId: String, noAnim: Boolean) {
        if (appId != finAppInfo.appId) {
            FLog.d(TAG, "appId does not match, resumeLaunch is not executed")
            return
        }
        if (!noAnim) {
            activity.finish()
        } else {
            scheduleClose()
        }
    }

    override fun getPageEventInfo(): PageEventInfo {
        return when {
            finAppInfo.isOfflineWeb -> {
                // The path is the page path passed through removeHtmlSuffix and
                // getPathWithoutQuery. If that is empty, the WebView URL is used instead, and an
                // empty or missing URL becomes "/".
                val path = pageHost?.getPagePath().removeHtmlSuffix().getPathWithoutQuery()
                PageEventInfo(
                    if (path.isNullOrEmpty())
                        pageHost?.getPageWebView()?.webView?.url?.run { if (isNotEmpty()) this else "/" } ?: "/"
                    else
                        path, pageHost?.getPageId().orDefault(pageHost?.getPageWebView()?.webView?.viewId.toString())
                )
            }
            finAppInfo.isGame -> {
                val gameH5Fragment = gameManager.getCurrentPage()

                // When the current page is not a GameWebPage, the id becomes the string "null" and
                // the path stays empty.
                val viewId = (gameH5Fragment as? GameWebPage)?.getWebView()?.viewId.toString()
                PageEventInfo(
                    "",
                    viewId
                )
            }
            else -> super.getPageEventInfo()
        }
    }

    override fun capturePicture(isFullScreen: Boolean, onGet: ((Bitmap?) -> Unit)) {
        if (finAppInfo.isOfflineWeb) {
            // The offline web capture returns at once, and the result is passed straight to onGet.
            onGet(pageHost?.capturePicture(isFullScreen))
        } else if (finAppInfo.isGame) {
            GameManager.obtain(activity).capturePicture(isFullScreen, onGet)
        } else {
            super.capturePicture(isFullScreen, onGet)
        }
    }

    @Keep
    fun notifyUsingRecord(phoneType: Int) {
        notifyCapsule(phoneType, UsingType.RECORD)
    }

    @Keep
    fun notifyUsingLocation(phoneType: Int) {
        notifyCapsule(phoneType, UsingType.LOCATION)
    }

    @Keep
    @JvmOverloads
    fun cancelUsing(phoneType: Int, tip: Boolean = false) {
        capsuleView.cancelUsing(phoneType, tip)
    }

    private fun notifyCapsule(phoneType: Int, type: UsingType) {
        capsuleView.notifyUsing(phoneType, type)
    }

    fun onCapsuleCloseClicked() {
        val api = FinAppProcessClient.capsuleHandler
        // The capsule handler is used only if it exists and has an onCloseButtonClick method.
        // Otherwise the default close path runs, and it also notifies the remote process.
        val methodExists = ReflectUtils.hasMethod(api, "onCloseButtonClick")
        if (api != null && methodExists) {
            api.onCloseButtonClick(activity, appId, CapsuleHandler.CloseButtonClickHandler(this))
        } else {
            sendNavigationBarCloseEvent()
        }
    }

    fun updateTaskDescription() {
        // The task description is set only when the applet runs in its own task, since otherwise
        // it would relabel the host's task.
        if (isInHostTask()) return
        fun applyTaskDescription(label: String, bitmap: Bitmap?) {
            val taskDescription = ActivityManager.TaskDescription(label, bitmap)
            activity.setTaskDescription(taskDescription)
        }
        // The label comes from the applet title, or falls back to the host app's name. It is shown
        // at once with no icon, and the avatar replaces it only if the load succeeds.
        val label = finAppInfo.appTitle.orDefaultFrom { ApplicationUtils.getAppName(activity).orEmpty() }
        applyTaskDescription(label, null)
        ImageLoader.get(activity).load(finAppInfo.appAvatar, BitmapTaskCallback(::applyTaskDescription, label))
    }

    fun applyFloatWindowConfig() {
        val floatWindowConfig = finAppConfig.uiConfig.floatWindowConfig
        if (floatWindowConfig != null && floatWindowConfig.floatMode) {
            // The root layout's params must be MarginLayoutParams, or this cast throws. They are
            // reassigned afterwards, so the new position and size take effect.
            val param = getRootLayout().layoutParams as ViewGroup.MarginLayoutParams
            param.marginStart = floatWindowConfig.x
            param.topMargin = floatWindowConfig.y
            param.width = floatWindowConfig.width
            param.height = floatWindowConfig.height
            getRootLayout().layoutParams = param
            getRootLayout().postInvalidate()
            // Tell the page that its viewport has changed
            getRootLayout().post {
                getPageManager()?.getCurrentPage()?.pageCore?.pageWebView?.executeJavaScript(
                    "window.dispatchEvent(new Event('orientationchange'))"
                )
            }
        }
    }

}
