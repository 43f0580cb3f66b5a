package com.syvonix.lib.applet.main

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet SDK inside an applet's own process (":"-suffixed process name): the host's settings
 * as handed over with the applet.
 */
object FinAppEnv {
    lateinit var finAppConfig: FinAppConfig

    fun isAppletProcess(): Boolean = Application.getProcessName().orEmpty().contains(':')
}
