package com.syvonix.lib.applet.sdk.api

import android.app.Activity

/** A host handler that asks the user before an applet turns its backtracking trace on. */
interface AppletTraceHandler {

    fun requestUserAuthorization(activity: Activity, appId: String, callback: Callback)

    interface Callback {
        fun allowAuthorization(allow: Boolean)
    }
}
