package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * The applet tools' record of the framework's internal events (page shown, page hidden ... with the
 * page's path and id): each is written to the applet's log.
 */
class AppletToolManager {

    fun reportInternalEvent(appId: String?, eventId: String, param: JSONObject, finAppInfo: FinAppInfo) {
        FLog.i(TAG, "internal event $eventId of $appId (${finAppInfo.appVersion}): $param")
    }

    private companion object {
        const val TAG = "AppletToolManager"
    }
}
