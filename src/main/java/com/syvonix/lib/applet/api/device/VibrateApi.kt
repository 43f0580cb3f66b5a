/*
 * Serves vibrateShort and vibrateLong. Each one first checks the VIBRATE permission and reports
 * unauthorized with that permission if it is missing. Otherwise it runs a one-shot vibration of
 * 400 ms for long or 150 ms for short. On API 26 and up, the short vibration takes its strength
 * from the "type" parameter. Success is reported even when no Vibrator could be obtained, because
 * every vibrate call is skipped through a null-safe call.
 */
package com.syvonix.lib.applet.api.device

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class VibrateApi(mActivity: Activity) : BaseApi(mActivity) {

    val activity: Activity = mActivity

    companion object {
        private const val EVENT_VIBRATE_SHORT = "vibrateShort"
        private const val EVENT_VIBRATE_LONG = "vibrateLong"
        private const val PERMISSION_VIBRATE = "android.permission.VIBRATE"
    }

    /**
     * Looked up once; null when the service is absent, is not a Vibrator, or the lookup throws.
     */
    private val vibrator: Vibrator? by lazy {
        try {
            activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The lint warning is suppressed because the permission is checked at runtime just below.
     */
    @SuppressLint("MissingPermission")
    private fun vibrateLong(param: JSONObject?, callback: ICallback?) {
        if (!context.isPermissionGranted(PERMISSION_VIBRATE)) {
            callback?.unauthorized(EVENT_VIBRATE_LONG, arrayOf(PERMISSION_VIBRATE))
            return
        }

        // VibrationEffect exists only from API 26; -1 there asks for the default amplitude.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(400L, -1))
        } else {
            vibrator?.vibrate(400)
        }
        callback?.onSuccess(null)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_VIBRATE_LONG -> vibrateLong(param, callback)
            EVENT_VIBRATE_SHORT -> vibrateShort(param, callback)
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(
            EVENT_VIBRATE_SHORT,
            EVENT_VIBRATE_LONG
        )
    }

    @SuppressLint("MissingPermission")
    private fun vibrateShort(param: JSONObject?, callback: ICallback?) {
        if (!context.isPermissionGranted(PERMISSION_VIBRATE)) {
            callback?.unauthorized(EVENT_VIBRATE_SHORT, arrayOf(PERMISSION_VIBRATE))
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // optString yields "" when "type" is missing, which falls to the default amplitude;
            // below API 26 the type is not read at all.
            val type = param?.optString("type")
            FLog.d("InnerApi", "vibrateShort $type")
            // Haptic strength by type; -1 leaves the platform's default amplitude
            val amplitude = when (type) {
                "light" -> 85
                "medium" -> 170
                "heavy" -> 255
                else -> -1
            }
            // Example: type "medium" gives a 150 ms pulse at amplitude 170 out of 255.
            vibrator?.vibrate(VibrationEffect.createOneShot(150L, amplitude))
        } else {
            vibrator?.vibrate(150)
        }
        // Reached whether or not a vibrator existed, so success does not prove the device
        // vibrated.
        callback?.onSuccess(null)
    }
}
