package com.syvonix.lib.applet.main.event

/** Receives the named steps of an applet's loading (framework info, download, unzip), with their data. */
interface AppletEventCallback {
    fun onEvent(eventName: String, isSync: Boolean, map: Map<String, Any>? = null)
}
