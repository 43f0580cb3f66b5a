package com.syvonix.lib.applet.main.launch3

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * The applet's runtime has stopped (its host is destroyed): no service timeout stays pending, and
 * the state it leaves lets go of what it holds (a failure dialog, for one).
 */
class StoppedState(host: Host) : AbsFinAppletState(host) {

    override fun onCreate() {
        super.onCreate()
        eventQueue.cancelTimeout()
        (eventQueue.getPreviousState() as? AbsFinAppletState)?.onDestroy2()
    }
}
