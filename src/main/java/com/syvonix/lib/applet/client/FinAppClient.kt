package com.syvonix.lib.applet.client

import android.app.Application

/**
 * The applet SDK as the host app's process sees it: the host's Application and the configuration
 * the SDK was started with (null until then).
 */
object FinAppClient {

    @JvmStatic
    var application: Application? = null

    @JvmStatic
    var finAppConfig: FinAppConfig? = null
}
