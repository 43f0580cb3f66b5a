package com.syvonix.lib.applet.api.callback

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.interfaces.ICallback

/**
 * An API call made by an SDK screen of its own (not by an applet page): the answers go to the
 * screen's callback, and the screens the API opens are started from that activity, so that their
 * results come back to its onActivityResult.
 */
class ActivityApiCallback(private val activity: Activity, callback: ICallback) : ApiModule.ApiCallback2(callback) {

    override fun startActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }
}
