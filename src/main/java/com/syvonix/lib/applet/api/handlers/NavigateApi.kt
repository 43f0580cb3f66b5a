/*
 * Maps four navigation bridge events onto one NavigateModuleHandler built from the host, and
 * passes activity results to that same handler. The handler is created lazily on the first event
 * or result, so every call of this api shares one instance and any state it keeps.
 */
package com.syvonix.lib.applet.api.handlers

import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class NavigateApi(host: Host) : BaseApi(host.activity) {

    private val appletNavigateModuleHandler by lazy {
        NavigateModuleHandler(host)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            EVENT_NAVIGATE_TO_MINI_PROGRAM,
            EVENT_NAVIGATE_BACK_MINI_PROGRAM,
            EVENT_GO_TO_MINI_PROGRAM,
            EVENT_EXIT_MINI_PROGRAM
        )
    }

    /**
     * An event that matches none of the four constants is ignored, and the callback is never
     * called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_NAVIGATE_TO_MINI_PROGRAM -> {
                appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            }
            EVENT_NAVIGATE_BACK_MINI_PROGRAM -> {
                appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
            }
            EVENT_GO_TO_MINI_PROGRAM -> {
                // The goToMiniProgram event is routed to navigateToApp.
                appletNavigateModuleHandler.navigateToApp(param, callback)
            }
            EVENT_EXIT_MINI_PROGRAM -> {
                // Exiting takes no parameters, only the callback.
                appletNavigateModuleHandler.closeMiniProgram(callback)
            }
        }
    }

    /**
     * Every activity result is forwarded whatever its requestCode, so the handler must decide
     * which ones belong to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        appletNavigateModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    companion object {
        const val EVENT_NAVIGATE_TO_MINI_PROGRAM = "navigateToMiniProgram"
        const val EVENT_NAVIGATE_BACK_MINI_PROGRAM = "navigateBackMiniProgram"
        const val EVENT_GO_TO_MINI_PROGRAM = "goToMiniProgram"
        const val EVENT_EXIT_MINI_PROGRAM = "exitMiniProgram"
    }

}
