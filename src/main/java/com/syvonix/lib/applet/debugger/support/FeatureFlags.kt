package com.syvonix.lib.applet.debugger.support

/**
 * Present when the SDK is built with its debugger module: AppServiceView then runs a remote-debug
 * applet on the debugger engine.
 */
object FeatureFlags {
    @JvmField
    val DEBUGGER: Boolean = true
}
