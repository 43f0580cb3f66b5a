package com.syvonix.lib.applet.utils

import android.app.Application
import android.content.Context

/** Process checks for work that only the host app's main process does. */
object HttpExecutor {
    /** True in the process named after the app (not in an applet's ":"-suffixed process). */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean = Application.getProcessName() == context.packageName
}
