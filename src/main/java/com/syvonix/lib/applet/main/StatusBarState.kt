package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The status bar settings of the SDK's screens and dialogs: the UI config the SDK was set up with,
 * none before that.
 */
object StatusBarState {
    @JvmStatic
    fun current(): FinAppConfig.UIConfig? = if (FinAppEnv.isInit()) FinAppEnv.finAppConfig.uiConfig else null
}
