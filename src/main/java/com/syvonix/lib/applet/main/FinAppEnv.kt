package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.Application

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet process's environment: the configuration an applet process runs with.
 */
object FinAppEnv {

    lateinit var finAppConfig: FinAppConfig

    fun isInit(): Boolean = ::finAppConfig.isInitialized

    /** The applet activities living in this process, by applet id, as their hosts report them. */
    private val appletActivities = HashMap<String, Activity>()

    /** The applet activity last created or resumed, until it is destroyed. */
    @Volatile
    var appletActivity: Activity? = null
        private set

    @Synchronized
    fun getAppletActivity(appId: String?): Activity? = appletActivities[appId]

    /** The runtime of the applet shown by this applet id's container activity; null when none is open. */
    fun getFinContext(appId: String?): FinContext? =
        (getAppletActivity(appId) as? FinAppHomeActivity)?.getAppletContainer()?.finContext

    /** The runtime of the applet activity last created or resumed. */
    val finContext: FinContext?
        get() = (appletActivity as? FinAppHomeActivity)?.getAppletContainer()?.finContext

    @Synchronized
    fun getAppletIds(): List<String> = appletActivities.keys.toList()

    @Synchronized
    fun onActivityCreate(appId: String, activity: Activity) {
        appletActivities[appId] = activity
        appletActivity = activity
    }

    fun onActivityResume(appId: String, activity: Activity) = onActivityCreate(appId, activity)

    @Synchronized
    fun onActivityDestroy(appId: String, activity: Activity) {
        appletActivities.remove(appId, activity)
        if (appletActivity === activity) {
            appletActivity = null
        }
    }

    /** Set when an applet runs in the host's own process (a single-process start). */
    @Volatile
    private var singleProcess = false

    /** Puts an applet's settings in force in this process before its host is made. */
    fun setup(config: FinAppConfig, singleProcess: Boolean) {
        finAppConfig = config
        this.singleProcess = singleProcess
    }

    /**
     * Applets run in the SDK's own processes, named "<package>:<name>"; the host's has no ':',
     * unless an applet was set up to run in it.
     */
    fun isAppletProcess(): Boolean = singleProcess || Application.getProcessName().contains(':')
}
