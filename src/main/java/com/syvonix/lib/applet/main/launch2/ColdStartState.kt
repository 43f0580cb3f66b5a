package com.syvonix.lib.applet.main.launch2

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppHomeHolder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler

class ColdStartState(
    host: Host
) : LaunchBaseState(host) {

    override fun onLaunch() {
        super.onLaunch()

        // Posted to the main thread, so it runs after onLaunch returns. cold_start is reported
        // after onColdStart.
        MainThreadHandler.get().post {
            FinAppHomeHolder.of(activity as FinAppHomeActivity).onColdStart()
            eventQueue.reportStart("cold_start", "", null)
        }
    }
}
