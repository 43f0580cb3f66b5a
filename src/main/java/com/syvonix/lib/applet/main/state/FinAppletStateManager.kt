/*
 * Drives an applet's launch by swapping a single current state object and remembering the one it
 * replaced. Each enter method builds the next state, logs the old-to-new change, moves the current
 * state into previousState, installs the new one and only then calls its onCreate. The loaded
 * flags and a main-looper timeout work together: enterLaunchState arms a ten-second check, and
 * enterServiceState, enterServiceBridgeState or onPackagesInjected set the flags that let the
 * check pass quietly. transitionState is a lighter path for download, unzip and info events.
 */
package com.syvonix.lib.applet.main.state

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.background.fetch.BackgroundFetcher
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.launch3.ColdStartController
import com.syvonix.lib.applet.main.launch3.StoppedState
import com.syvonix.lib.applet.main.state.idle.IdleState
import com.syvonix.lib.applet.main.launch.DownloadAppletState
import com.syvonix.lib.applet.main.launch.DownloadFrameworkState
import com.syvonix.lib.applet.main.launch.DownloadSubPackageState
import com.syvonix.lib.applet.main.launch.GetAppletInfoState
import com.syvonix.lib.applet.main.launch.GetFrameworkInfoState
import com.syvonix.lib.applet.main.launch.InitialLoadState
import com.syvonix.lib.applet.main.launch.LaunchingState
import com.syvonix.lib.applet.main.launch.LocalAppletState
import com.syvonix.lib.applet.main.launch.PrepareState
import com.syvonix.lib.applet.main.launch.UnzipAppletState
import com.syvonix.lib.applet.main.launch.UnzipFrameworkState
import com.syvonix.lib.applet.main.launch.UnzipSubPackageState
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.main.state2.LaunchState
import com.syvonix.lib.applet.main.state2.PageErrorState
import com.syvonix.lib.applet.main.launch2.AppInitState
import com.syvonix.lib.applet.main.launch2.AppletLaunchState
import com.syvonix.lib.applet.main.launch2.ColdStartState
import com.syvonix.lib.applet.main.launch2.PageLoadState
import com.syvonix.lib.applet.main.launch2.ServiceBridgeState
import com.syvonix.lib.applet.main.launch2.ServiceLoadState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.ActivityChecker
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logAppletStatus
import com.syvonix.lib.applet.page.PageCore

internal class FinAppletStateManager(private val host: Host) : AppletStateManager {

    /**
     * Set once the service side is up; the timeout runnable reads it when it fires, so setting it
     * earlier stops the failure even if the handler is not cancelled.
     */
    private var serviceLoaded = false
    /**
     * Set on entering the service bridge state; either this flag or serviceLoaded being true keeps
     * the timeout from failing the launch.
     */
    private var pageLoaded = false
    /**
     * Becomes true on entering a page, page-error or failure state; only setStarted changes it.
     */
    private var started = false
    /**
     * Handler of the pending service timeout, or null when none is armed.
     */
    private var timeoutHandler: Handler? = null
    /**
     * Volatile, so a read on another thread sees the latest swap; it stays IdleState until the
     * first enter or transition call.
     */
    @Volatile
    private var currentState: AppletState = IdleState(host)


    override fun getCurrentState(): AppletState {
        return currentState
    }

    /**
     * Updated only by the enter methods, not by transitionState, so after download or unzip events
     * it can lag several steps behind.
     */
    @Volatile
    private var previousState: AppletState = IdleState(host)

    override fun getPreviousState(): AppletState {
        return previousState
    }

    override fun getServiceLoaded(): Boolean {
        return serviceLoaded
    }

    override fun getPageLoaded(): Boolean {
        return pageLoaded
    }


    override fun getStarted(): Boolean {
        return started
    }


    init {
        FLog.d(TAG, "currentFinAppletState is ${currentState.name}")
    }

    override fun setPageLoaded(pageLoaded: Boolean) {
        this.pageLoaded = pageLoaded
    }

    /**
     * Only assigns and logs; it neither calls onCreate nor records the previous state, which
     * callers must do first.
     */
    fun setCurrentState(state: AppletState) {
        currentState = state
        FLog.d(TAG, "currentFinAppletState is ${currentState.name}")
    }


    fun setPreviousState(previousState: AppletState) {
        this.previousState = previousState
    }


    fun setStarted(started: Boolean) {
        this.started = started
    }

    override fun enterBackgroundState(fromBackground: Boolean) {
        var state = PageLoadState(host, fromBackground)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    /**
     * Enters a ColdStartController with the possibly null error; unlike enterErrorPageState it
     * neither checks for an existing failure nor sets started.
     */
    override fun enterErrorState(error: Error?) {
        var state = ColdStartController(host, error)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun enterStoppedState() {
        val state = StoppedState(host)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun enterServiceState(jsEventListener: JsEventListener, pagePath: String?): Unit {
        // A closing activity skips everything, including setting serviceLoaded and cancelling the
        // timeout; the timeout runnable then also finds the activity finishing and does nothing.
        if (ActivityChecker.isFinishingOrDestroyed(host.activity)) {
            return
        }
        val state = AppInitState(host, jsEventListener, pagePath)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        // From here the ten-second check armed by enterLaunchState can no longer fail the launch.
        setServiceLoaded(true)
        cancelTimeout()
    }

    override fun cancelTimeout() {
        // Passing null removes every callback queued on this handler, which here is only the
        // timeout runnable; nulling the field lets startServiceTimeout create a new one.
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = null
    }


    fun setServiceLoaded(serviceLoaded: Boolean) {
        this.serviceLoaded = serviceLoaded
    }

    override fun enterInitialLoadState(callback: AppletEventCallback) {
        val state = InitialLoadState(host, callback)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun enterPageErrorState(pageCore: PageCore, error: Error) {
        // The current state is handed in before the swap, so the error state knows which state the
        // page failed in.
        val state = PageErrorState(currentState, pageCore, error)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        setStarted(true)
    }

    override fun enterErrorPageState(error: Error, fromCallback: Boolean) {
        // Ignores repeat failures, so a later error, such as the timeout firing after another
        // failure, does not replace the first failure state.
        if (currentState is FailureState) {
            return
        }
        val state = FailureState(host, error, fromCallback)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        setStarted(true)
    }

    override fun enterPageLoadState(startType: String, pagePath: String, tabBarIndex: Int?) {
        (host as? ComponentHost)?.callback?.onContentLoaded()
        val state = LaunchState(host, startType, pagePath, tabBarIndex)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        setStarted(true)
    }

    override fun startServiceTimeout() {
        val app = host.finAppInfo
        // Only applets and components are timed; other kinds never arm the check.
        if (!app.isApplet() && !app.isComponent()) return
        if (currentState is FailureState) return
        // Drops any earlier pending check, so only one timer runs.
        timeoutHandler?.removeCallbacksAndMessages(null)
        // Fails the launch when neither the service nor the page has loaded within 10 seconds.
        timeoutHandler = Handler(Looper.getMainLooper()).apply {
            postDelayed({
                val activity = host.activity
                // Every condition is read again when the runnable fires after 10000 ms:
                // serviceLoaded set at 4 s makes the check at 10 s do nothing, even without
                // cancelTimeout.
                if (!activity.isFinishing && !activity.isDestroyed
                    && !serviceLoaded && !pageLoaded
                    && currentState !is FailureState
                ) {
                    FLog.e(TAG, "service load timeout!")
                    val errMsg = activity.getString(R.string.fin_applet_service_timeout)
                    // fromCallback is false because this failure comes from the timer.
                    enterErrorPageState(Error(13010, "", errMsg), false)
                }
            }, 10000L)
        }
    }

    override fun transitionState(event: String): Unit {
        FLog.d(TAG, "transitionState event=$event")

        // Unknown events map to currentState itself, so the comparison below is false and nothing
        // is logged or changed.
        val state = when (event) {
            "unzip_framework_start" -> UnzipFrameworkState(host)
            "unzip_sub_package_start" -> UnzipSubPackageState(host)
            "download_framework_start" -> DownloadFrameworkState(host)
            "download_applet_start" -> DownloadAppletState(host)
            "get_applet_info_start" -> GetAppletInfoState(host)
            "get_framework_info_start" -> GetFrameworkInfoState(host)
            "unzip_applet_start" -> UnzipAppletState(host)
            "download_sub_package_start" -> DownloadSubPackageState(host)
            else -> currentState
        }
        // Unlike the enter methods, this neither updates previousState nor calls onCreate on the
        // new state.
        if (currentState != state) {
            logAppletStatus(host.appId, currentState, state)
            setCurrentState(state)
        }
    }

    override fun enterLocalAppletState(appletEntity: FinApplet, callback: AppletEventCallback): Unit {
        val state = LocalAppletState(host, appletEntity, callback)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun enterServiceBridgeState(
        jsEventListener: JsEventListener,
        pagePath: String?
    ): Unit {
        // Same guard as enterServiceState: a closing activity leaves pageLoaded false and the
        // timeout armed.
        if (ActivityChecker.isFinishingOrDestroyed(host.activity)) {
            return
        }
        val state = ServiceBridgeState(host, jsEventListener, pagePath)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        setPageLoaded(true)
        cancelTimeout()
    }

    override fun enterLaunchState() {
        // A period of 0 disables background fetching; any other value starts a new fetcher before
        // the launch state is entered.
        if(host.finAppConfig.backgroundFetchPeriod != 0)BackgroundFetcher().start(host)
        // Games go to ColdStartState and everything else to ServiceLoadState; both are followed by
        // the same timeout.
        val state = if (host.finAppInfo.isGame()) {
            ColdStartState(host)
        } else {
            ServiceLoadState(host)
       }
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        // The service now loads: it must report in within the timeout.
        startServiceTimeout()
    }

    override fun enterDownloadedAppletState(
        appletEntity: FinApplet,
        callback: AppletEventCallback
    ) {
        val state = AppletLaunchState(host, appletEntity, callback)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun enterLaunchingState(callback: AppletEventCallback) {
        val state = LaunchingState(host, callback)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun enterPrepareState(callback: AppletEventCallback) {
        val state = PrepareState(host, callback)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    companion object {
        private const val TAG = "FinAppletStateManager"
    }

    /**
     * The service has the first page's code, so the service timeout no longer applies.
     */
    override fun onPackagesInjected() {
        // Only the flag is set; the timeout stays queued, and when it fires it reads serviceLoaded
        // as true and does nothing.
        setServiceLoaded(true)
    }
}
