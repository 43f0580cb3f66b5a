package com.syvonix.lib.applet.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient

/** A host handler that may show its own content while an applet loads, in place of the SDK's. */
interface IAppletLoadingCallback {

    fun shouldShowCustomContent(finAppInfo: FinAppInfo): Boolean

    fun showCustomContent(
        finAppInfo: FinAppInfo,
        activity: Activity,
        handler: FinAppProcessClient.AppletCustomContentHandler
    )
}
