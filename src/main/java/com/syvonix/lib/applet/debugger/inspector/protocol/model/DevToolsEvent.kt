package com.syvonix.lib.applet.debugger.inspector.protocol.model

import org.json.JSONObject

/**
 * A DevTools protocol message: a command (with its id) or an event (id null).
 */
class DevToolsEvent(val id: Int?, val method: String, val params: JSONObject?)
