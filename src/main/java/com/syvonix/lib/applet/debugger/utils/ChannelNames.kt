package com.syvonix.lib.applet.debugger.utils

import android.os.Process

/**
 * Names of the local (abstract) sockets the debugger reaches in this process.
 */
object ChannelNames {
    @JvmStatic
    fun socketName(suffix: String): String = "devtools_remote_${Process.myPid()}$suffix"
}
