/*
 * Exposes the applet API setVisualEffectOnCapture, which toggles FLAG_SECURE on the host activity
 * window to hide or show its content in screenshots and screen recordings. invoke routes the
 * single registered event to handleVisualEffect. That method validates the parameter and the
 * host's screenshot settings before changing the window flags.
 */
package com.syvonix.lib.applet.visual

import android.app.Activity
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppConfigPriority
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class VisualEffectApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf(API_SET_VISUAL_EFFECT_ON_CAPTURE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_SET_VISUAL_EFFECT_ON_CAPTURE -> handleVisualEffect(event, param, callback)
        }
    }

    /**
     * 处理事件
     */
    private fun handleVisualEffect(event: String, param: JSONObject, callback: ICallback) {
        val visualEffect = param.optString("visualEffect")
        // Any value other than "none" or "hidden", including a missing one, fails with "invalid
        // request data".
        if (visualEffect != "none" && visualEffect != "hidden") {
            callback.onFail(apiFail(event, "invalid request data"))
            return
        }
        // The applet may change the flag only when screenShotPriority is APPLET_FILE or the app
        // config enables screenshots.
        if (host.finAppConfig.screenShotPriority != FinAppConfigPriority.APPLET_FILE &&
                !host.appConfig.enableScreenShot) {
            callback.onFail(apiFail(event, "invalid request"))
            return
        }
        val activity = context as? Activity
        activity?.let {
            when (visualEffect) {
                "none" -> {
                    // Clearing FLAG_SECURE lets the window appear in captures again, while
                    // "hidden" adds it to blank them.
                    it.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(event))
                }
                "hidden" -> {
                    it.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(event))
                }
            }
        }
    }

    companion object {
        private const val API_SET_VISUAL_EFFECT_ON_CAPTURE = "setVisualEffectOnCapture"
    }
}
