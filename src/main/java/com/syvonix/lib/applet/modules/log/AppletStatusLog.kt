package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.main.state.AppletState

/** Logs an applet's move from one launch state to the next, e.g. "a1 status: IdleState -> InitialLoadState". */
fun logAppletStatus(appId: String?, from: AppletState, to: AppletState) {
    FLog.i("AppletStatus", "$appId status: ${from.name} -> ${to.name}")
}
