package com.syvonix.lib.applet.ipc

/**
 * A call on the AIDL server held back until the service is connected, then replayed by name.
 */
data class AidlCall(val apiName: String, val callback: IFinAppAidlServer.() -> Unit)
