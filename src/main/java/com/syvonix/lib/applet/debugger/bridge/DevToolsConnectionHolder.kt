package com.syvonix.lib.applet.debugger.bridge

import okhttp3.WebSocket

/**
 * The debug server's socket, for the runtime's handler to answer on.
 */
class DevToolsConnectionHolder private constructor() {

    @Volatile
    private var current: WebSocket? = null

    fun getSocket(): WebSocket? = current

    fun setSocket(socket: WebSocket) {
        current = socket
    }

    fun reset() {
        current = null
    }

    companion object {
        @JvmStatic
        val holder = DevToolsConnectionHolder()
    }
}
