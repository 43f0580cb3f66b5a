package com.syvonix.lib.applet.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo

/** A host handler told when an applet has opened from a cold start. */
interface IAppletOpenCallback {
    fun onAppletOpen(activity: Activity, appId: String, finAppInfo: FinAppInfo)
}
