/*
 * Base class for applet states. It reaches the host's configs, runtime, downloader, page manager
 * and loading page through getters that read the Host on every access. activity and the lazy
 * capsuleView are taken once and are not re-read. launchApplet stores new app info in the host. It
 * then refreshes the host's display on the UI thread and runs the caller's action.
 */
package com.syvonix.lib.applet.main.state

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.service.AppServiceView
import com.google.gson.GsonBuilder

abstract class AbsFinAppletState(val host: Host) : AppletState {

    companion object {
        private const val TAG = "AbsFinAppletState"
    }

    protected val activity = host.activity
    /**
     * Null when the host is not an AppHost.
     */
    internal val capsuleView by lazy { (host as? AppHost)?.capsuleView }
    internal val gson by lazy { GsonBuilder().create() }

    init {
        FLog.d(TAG, "${getName()} init")
    }

    val activity2: Activity get() = activity
    val appConfig: AppConfig get() = host.appConfig
    val service: AppServiceView get() = hostRuntime.appService
    val finAppConfig: FinAppConfig get() = host.finAppConfig
    val appStorage: FinAppDownloader get() = hostRuntime.finAppDownloader
    val finAppInfo: FinAppInfo get() = host.finAppInfo
    override fun getName(): String = AppletState.stateName(this)
    val hostRuntime: AppletEvents get() = host.appletEvents
    val eventQueue: AppletStateManager get() = hostRuntime.finAppletStateManager
    val finContext: FinContext get() = host.finContext
    val finStoreConfig: FinStoreConfig get() = host.finStoreConfig
    val loadingPage: IFinAppletLoadingPage? get() = host.loadingPage
    val pageManager: PageManager? get() = host.getPageManager()

    open fun onCreate() {
        FLog.d(TAG, "${getName()} onCreate")
    }

    open fun onDestroy2() {
        FLog.d(TAG, "${getName()} onDestroy")

    }

    /**
     * Only asks the downloader to remove older archives. A null applet is passed through
     * unchanged.
     */
    fun saveApplet(applet: FinApplet?) {
        appStorage.removeOldArchives(applet)
    }

    fun launchApplet(finAppInfo: FinAppInfo, action: () -> Unit) {
        // Updating first means the refresh posted below reads the new info.
        host.updateAppInfo(finAppInfo)

        activity.runOnUiThread {
            host.refreshAppInfo()
            if (host is AppHost) {
                host.updateTaskDescription()
            }
        }

        // Runs on the calling thread without waiting for the posted refresh. Off the main thread
        // it may run before that refresh; on the main thread the refresh has already run.
        action.invoke()
    }

}
