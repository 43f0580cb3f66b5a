package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.modules.log.FLog

/** Holds the delegate that writes an applet's log entries to its log file (FLog's, per applet). */
object LogDelegateRegistry {

    val fileDelegate: LogDelegate = object : LogDelegate() {
        override fun write(tag: String, msg: String) {
            FLog.file(tag, msg)
        }
    }
}
