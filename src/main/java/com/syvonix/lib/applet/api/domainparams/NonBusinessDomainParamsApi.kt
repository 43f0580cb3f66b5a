/*
 * Answers the getNonBusinessDomainHtmlParams event with a JSON object describing the running
 * applet, namely its display name and avatar, plus a URL taken from the host's domain checker.
 * invoke routes that one event to buildDomainParams, which reads host.finAppInfo and
 * finContext.domainChecker and replies through the callback.
 */
package com.syvonix.lib.applet.api.domainparams

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONException
import org.json.JSONObject

internal class NonBusinessDomainParamsApi(
        context: Context, private val host: Host
) : BaseApi(context) {

    companion object {
        private const val GET_NON_BUSINESS_DOMAIN_HTML_PARAMS = "getNonBusinessDomainHtmlParams"
    }

    override fun apis(): Array<String> {
        return arrayOf(GET_NON_BUSINESS_DOMAIN_HTML_PARAMS)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            GET_NON_BUSINESS_DOMAIN_HTML_PARAMS -> this.buildDomainParams(callback)
        }
    }

    private fun buildDomainParams(callback: ICallback) {
        val params = JSONObject()
        try {
            val appInfo = host.finAppInfo
            val appName = appInfo.appTitle
            // A null or blank title falls back to the applet id, so a title of "  " yields appId
            // as appName.
            params.put("appName", if (appName.isNullOrBlank()) appInfo.appId else appName)
            params.put("appAvatar", appInfo.appAvatar)
            val checker = host.finContext.domainChecker
            // When no domain checker exists this puts a null value, and JSONObject.put with null
            // removes the key, so "url" is simply absent.
            params.put("url", checker?.getCheckedUrl("business"))

            callback.onSuccess(params)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
