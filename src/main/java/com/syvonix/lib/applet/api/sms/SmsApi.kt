/*
 * Exposes one "sendSms" call that opens the device's messaging app with a recipient and prefilled
 * text, then reports the outcome through the callback.
 */
package com.syvonix.lib.applet.api.sms

import android.content.Intent
import android.net.Uri

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOkWithErrNumber
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

class SmsApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf(
            "sendSms"
        )
    }

    /**
     * Events other than "sendSms" match no branch, so the callback is never called for them.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "sendSms" -> sendSms(param, callback)
        }
    }

    private fun sendSms(param: JSONObject, callback: ICallback) {
        val phoneNumber = param.optString("phoneNumber")
        val content = param.optString("content")

        val uri = Uri.parse("smsto:$phoneNumber")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        // The "sms_body" extra prefills the message text in the composer that handles the SENDTO
        // intent.
        intent.putExtra("sms_body", content)
        try {
            host.activity.startActivity(intent)
            // Success means only that the composer was opened; the user still decides whether the
            // message is sent.
            callback.onSuccess(apiOkWithErrNumber("sendSms"))
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from startActivity lands here, for example when no installed app
            // handles SENDTO.
            callback.onFail(apiFail("sendSms", "not support send sms"))
        }
    }

    companion object
}
