package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * The activity an applet runs in. Its applet container (the host) runs the applet here; the SDK's
 * helpers reach the applet's info, orientation, views and IPC through it.
 */
open class FinAppHomeActivity : BaseActivity() {

    private lateinit var appletContainer: Host

    fun getAppletContainer(): Host = appletContainer
}
