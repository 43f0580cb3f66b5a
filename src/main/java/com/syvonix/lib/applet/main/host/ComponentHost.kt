/*
 * Embeds an applet as a component inside a caller's view tree, and swaps itself for a fresh host
 * when the applet must reinitialize. To reinitialize, it captures the host view's parent and
 * detaches this host by removing its lifecycle fragment and view. AppHostRegistry then creates a
 * new host, whose view goes into the same parent before the host is started. The original config
 * and info JSON strings kept from the constructor let a restart rebuild both without the caller.
 * Destroying the host releases resources and unregisters it from AppHostRegistry.
 */
package com.syvonix.lib.applet.main.host

import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ActivityChecker
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.component.ComponentCallback

internal class ComponentHost(
    activity: androidx.fragment.app.FragmentActivity,
    finAppInfo: FinAppInfo,
    useCache: Boolean,
    forceUpdate: Boolean,
    hiddenBottomBarPages: List<String>?,
    startPageParams: Error?,
    private val originalFinAppConfig: String,
    private val originalFinAppInfo: String,
    val callback: ComponentCallback
) : Host(activity, finAppInfo, useCache, forceUpdate, hiddenBottomBarPages, startPageParams) {

    fun onNewStart(
        activity: androidx.fragment.app.FragmentActivity,
        finAppInfo: FinAppInfo,
        useCache: Boolean,
        forceUpdate: Boolean,
        hiddenBottomBarPages: List<String>?,
        startPageParams: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback
    ) {
        FLog.d("ComponentHost", "onNewStart")
        // When no restart is required, the new app info is applied in place and the host is
        // rebuilt only if isOnline() is false; a required restart always rebuilds.
        val needInitialize = if (!getAppletManager().getStartupState().isRestartRequired()) {
            val finAppletInfo = getAppletManager().buildAppletInfo(finAppInfo)
            updateAppInfo(finAppletInfo)
            !isOnline()
        } else {
            true
        }
        if (needInitialize) {
            // The parent is read before detaching, because removing the view clears its parent.
            val parent = getHostView().parent as ViewGroup
            detachHost(parent)
            attachHost(
                parent,
                activity,
                finAppInfo,
                useCache,
                forceUpdate,
                hiddenBottomBarPages,
                startPageParams,
                originalFinAppConfig, originalFinAppInfo, callback
            )
        } else {
            // The host is kept, so only the startup state is resumed.
            getAppletManager().getStartupState().resume()
        }
    }

    override fun restartApplet(appId: String?, pagePath: String?, query: String?) {
        FLog.d("ComponentHost", "restartApplet pagePath:$pagePath query:$query")
        val finAppInfo = buildRestartAppInfo(originalFinAppInfo, pagePath, query)
        // A null rebuilt info means the restart is skipped and the current host stays.
        if (finAppInfo != null) {
            val finAppConfig = try {
                gSon.fromJson(originalFinAppConfig, FinAppConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                // This return comes before detaching, so an unparsable config leaves the current
                // host in place.
                return
            }
            val parent = getHostView().parent as ViewGroup
            detachHost(parent)
            // The environment is set up from the stored config before the replacement host is
            // created.
            FinAppEnv.setup(finAppConfig, isSingleProcess)
            attachHost(
                parent,
                activity,
                finAppInfo, isSingleProcess, isPreload, pagePaths, error,
                originalFinAppConfig, originalFinAppInfo, callback
            )
        }
    }

    override fun onDestroy() {
        activity.run {
            // Resources are released only while the activity is alive; super.onDestroy and
            // unregistering below run in either case.
            if (!ActivityChecker.isActivityAlive(this)) return@run
            releaseResources()
        }
        super.onDestroy()
        AppHostRegistry.removeHost(appId)
    }

    private fun attachHost(
        parent: ViewGroup,
        activity: androidx.fragment.app.FragmentActivity,
        finAppInfo: FinAppInfo,
        useCache: Boolean,
        forceUpdate: Boolean,
        hiddenBottomBarPages: List<String>?,
        startPageParams: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback,
    ) {
        AppHostRegistry.createHost(
            activity,
            finAppInfo,
            useCache,
            forceUpdate,
            hiddenBottomBarPages,
            startPageParams,
            originalFinAppConfig,
            originalFinAppInfo,
            callback
        ).let { host ->
            parent.addView(host.getHostView())
            host.start()
        }
    }

    /**
     * With no parent passed, the host view must still be attached, otherwise the cast fails.
     */
    fun detachHost(parent: ViewGroup? = null) {
        val realAttachedActivity = activity
        val fragmentManager = realAttachedActivity.supportFragmentManager
        (fragmentManager.findFragmentByTag("lifecycle_host_fragment_tag") as? LifecycleFragment)?.also {
            val transaction = fragmentManager.beginTransaction()
            transaction.remove(it)
            // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
            // its state.
            transaction.commitAllowingStateLoss()
        }
        val realParent = parent ?: (getHostView().parent as ViewGroup)
        realParent.removeView(getHostView())
    }

    companion object
}
