package com.syvonix.lib.applet.debugger.bridge

/**
 * The debugger's commands that the runtime's handler is told of apart.
 */
enum class DebugCommands(private val method: String) {
    RUNTIME("Runtime.enable");

    fun method(): String = method
}
