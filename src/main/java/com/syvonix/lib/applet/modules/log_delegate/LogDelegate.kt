package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * One place an applet's own log entries go (its performance entries, see LogDelegateManager). It
 * takes them only in debug mode, as the applet's settings say when the applet opens.
 */
abstract class LogDelegate {

    @Volatile
    var isEnabled = false
        private set

    fun setConfig(config: FinAppConfig) {
        isEnabled = config.isDebugMode
    }

    fun log(tag: String, msg: String) {
        if (isEnabled) {
            write(tag, msg)
        }
    }

    protected abstract fun write(tag: String, msg: String)
}
