package com.syvonix.lib.applet.main.state.idle

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/** The state of an applet before its launch begins (and the first "previous" state). */
class IdleState(host: Host) : AbsFinAppletState(host)
