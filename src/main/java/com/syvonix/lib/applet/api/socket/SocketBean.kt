package com.syvonix.lib.applet.api.socket

/**
 * The close code and reason an applet asked for when it closed a WebSocket; reported on close.
 */
data class SocketBean(val code: Int, val reason: String?)
