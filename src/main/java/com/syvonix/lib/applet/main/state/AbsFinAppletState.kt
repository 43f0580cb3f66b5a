package com.syvonix.lib.applet.main.state

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.OrientationState
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.service.AppServiceView
import com.google.gson.GsonBuilder

abstract class AbsFinAppletState(private val host: Host) : AppletState {

    companion object {
        private const val TAG = "AbsFinAppletState"
    }

    /**
     * The activity is read once, at construction. Later calls return the same instance.
     */
    private val activity = host.activity
    /**
     * This is null when the host is not an AppHost.
     */
    internal val capsuleView by lazy { (host as? AppHost)?.getCapsuleView2() }
    internal val gson by lazy { GsonBuilder().create() }

    /**
     * This runs before subclass initializers, so getName must not depend on subclass state.
     */
    init {
        FLog.d(TAG, "${getName()} init")
    }

    fun getActivity2(): Activity = activity
    fun getAppConfig(): AppConfig = host.appConfig
    /**
     * These are looked up through the host runtime on every call and are not cached here.
     */
    fun getService(): AppServiceView = getHostRuntime().getAppService()
    fun getFinAppConfig(): FinAppConfig = host.finAppConfig
    fun getAppStorage(): FinAppDownloader = getHostRuntime().getDownloader()
    fun getFinAppInfo(): FinAppInfo = host.finAppInfo
    override fun getName(): String = AppletState.stateName(this)
    fun getHostRuntime(): AppletEvents = host.getAppletEvents()
    fun getEventQueue(): AppletStateManager = getHostRuntime().getEventQueueManager()
    fun getFinContext(): FinContext = host.finContext
    fun getFinStoreConfig5(): FinStoreConfig = host.finStoreConfig
    fun getHost(): Host = host
    fun getLoadingPage(): IFinAppletLoadingPage? = host.loadingPage
    fun getPageManager(): OrientationState? = host.getPageManager()

    open fun onCreate() {
        FLog.d(TAG, "${getName()} onCreate")
    }

    open fun onDestroy2() {
        FLog.d(TAG, "${getName()} onDestroy")

    }

    fun saveApplet(applet: FinApplet?) {
        getAppStorage().removeOldArchives(applet)
    }

    /**
     * The app info is updated synchronously before the view reload. The action runs on the
     * caller's thread, so when called off the UI thread it may run before the posted reload.
     */
    fun launchApplet(finAppInfo: FinAppInfo, action: () -> Unit) {
        host.updateAppInfo(finAppInfo)

        activity.runOnUiThread {
            host.reloadView()
            if (host is AppHost) {
                host.updateTaskDescription()
            }
        }

        action.invoke()
    }

}
