package com.syvonix.lib.applet.debugger.remotedebug.message

/**
 * What goes to the debug server: type 0 is a DevTools message for a target.
 */
class DevToolsMessage(val data: DevToolsPayload, val type: Int = 0)
