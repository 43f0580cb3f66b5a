package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance

/** Hands an applet's performance entries to the SDK's log, tagged with the applet. */
object LogDelegateManager {

    private const val TAG = "AppletPerformance"

    fun addPerformance(finAppInfo: FinAppInfo, performance: Performance) {
        FLog.d(TAG, "${finAppInfo.appId} ${gSon.toJson(performance)}")
    }
}
