/*
 * Handles initVConsole: when VConsoleManager.helper reports the console enabled for this context
 * and host, it shows the host's console view and succeeds with no payload. Otherwise it fails with
 * a bare onFail.
 */
package com.syvonix.lib.applet.api.vconsole

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import org.json.JSONObject

internal class VConsoleApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val INIT_VCONSOLE = "initVConsole"
    }

    override fun apis(): Array<String> {
        return arrayOf(INIT_VCONSOLE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            INIT_VCONSOLE -> {
                val isVConsoleEnabled = VConsoleManager.helper.isEnabled(context, host)
                if (isVConsoleEnabled) {
                    host.vConsoleManager.showView()
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }
}
