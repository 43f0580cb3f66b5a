package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.sdk.api.AppletTraceHandler
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLoadingCallback
import com.syvonix.lib.applet.sdk.api.IAppletOpenCallback

/**
 * The applet SDK as an applet's process sees it: the handlers the host app sets for that process
 * (loading content, open notice, trace consent, JS-SDK config) and the applet now in front.
 */
object FinAppProcessClient {

    @JvmStatic
    var appletLoadingCallback: IAppletLoadingCallback? = null

    @JvmStatic
    var appletOpenCallback: IAppletOpenCallback? = null

    @JvmStatic
    var appletTraceHandler: AppletTraceHandler? = null

    @JvmStatic
    var appletConfigHandler: IAppletHandler? = null

    @JvmStatic
    val appletProcessApiManager = AppletProcessApiManager()

    /** The applet activity of this process that was created or resumed last, while it lives. */
    @JvmStatic
    fun getAppletProcessActivity(): Activity? = FinAppEnv.appletActivity

    /** Handed to the host's custom loading content, standing for the applet it covers. */
    class AppletCustomContentHandler

    class AppletProcessApiManager internal constructor() {

        /** The id of the applet whose activity is in front in this process, if any. */
        fun getCurrentAppletId(): String? {
            val activity = FinAppEnv.appletActivity ?: return null
            return FinAppEnv.getAppletIds().firstOrNull { FinAppEnv.getAppletActivity(it) === activity }
        }
    }

    /** Takes the capsule's "more" and close buttons over when the host app sets it. */
    @JvmStatic
    var capsuleHandler: CapsuleHandler? = null
}
