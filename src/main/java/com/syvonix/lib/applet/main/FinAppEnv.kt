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

    /** Applets run in the SDK's own processes, named "<package>:<name>"; the host's has no ':'. */
    fun isAppletProcess(): Boolean = Application.getProcessName().contains(':')
}
