package com.syvonix.lib.applet.main

import android.app.Application

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet process's environment: the configuration an applet process runs with.
 */
object FinAppEnv {

    lateinit var finAppConfig: FinAppConfig

    fun isInit(): Boolean = ::finAppConfig.isInitialized

    /** Applets run in the SDK's own processes, named "<package>:<name>"; the host's has no ':'. */
    fun isAppletProcess(): Boolean = Application.getProcessName().contains(':')
}
