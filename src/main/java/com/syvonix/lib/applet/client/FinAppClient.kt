package com.syvonix.lib.applet.client

/**
 * The applet SDK in the host app's main process: the settings the host gave it.
 */
object FinAppClient {
    /** The host's settings; null until the SDK is set up. */
    @Volatile
    var finAppConfig: FinAppConfig? = null
}
