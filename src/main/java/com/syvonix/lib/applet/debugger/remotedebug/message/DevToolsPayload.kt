package com.syvonix.lib.applet.debugger.remotedebug.message

/**
 * A DevTools message and the channel it came from or goes to ("network", "runtime", "dom").
 */
class DevToolsPayload(val target: String, val data: Any)
