package com.syvonix.lib.applet.main.launch2

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppHomeHolder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.utils.MainThreadHandler

class ColdStartState(
    host: Host
) : AbsFinAppletState(host) {

    override fun onCreate() {
        super.onCreate()

        // Posted to the main thread, so it runs after onCreate returns. cold_start is reported
        // after onColdStart.
        MainThreadHandler.get().post {
            FinAppHomeHolder.of(activity as FinAppHomeActivity).onColdStart()
            eventQueue.enterPageLoadState("cold_start", "", null)
        }
    }
}
