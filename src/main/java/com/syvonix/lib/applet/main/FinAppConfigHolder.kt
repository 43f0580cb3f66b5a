package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The configuration in force in this process: the applet process's own, else the host's.
 */
object FinAppConfigHolder {

    fun getConfig(): FinAppConfig? =
        if (FinAppEnv.isAppletProcess() && FinAppEnv.isInit()) FinAppEnv.finAppConfig else FinAppClient.finAppConfig
}
