package com.syvonix.lib.applet.modules.log_delegate

import android.util.Log

/** Holds the delegate that shows an applet's log entries on the console (Logcat). */
object LogDelegateHolder {

    val consoleDelegate: LogDelegate = object : LogDelegate() {
        override fun write(tag: String, msg: String) {
            Log.i(tag, msg)
        }
    }
}
