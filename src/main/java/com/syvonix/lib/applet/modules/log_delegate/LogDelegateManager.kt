package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.Performance

/** Hands an applet's performance entries, tagged with the applet, to the console and file log delegates. */
object LogDelegateManager {

    private const val TAG = "AppletPerformance"

    fun addPerformance(finAppInfo: FinAppInfo, performance: Performance) {
        val entry = "${finAppInfo.appId} ${gSon.toJson(performance)}"
        LogDelegateHolder.consoleDelegate.log(TAG, entry)
        LogDelegateRegistry.fileDelegate.log(TAG, entry)
    }
}
