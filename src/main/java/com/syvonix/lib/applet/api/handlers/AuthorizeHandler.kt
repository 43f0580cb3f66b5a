/*
 * Handles the "authorize" event by answering every call with success and a null result, without
 * reading any parameters.
 */
package com.syvonix.lib.applet.api.handlers

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AuthorizeHandler(mActivity: Activity) : BaseApi(mActivity) {
    companion object {
        const val API_AUTHORIZE = "authorize"
    }

    override fun apis() = arrayOf(API_AUTHORIZE)

    /**
     * Events other than "authorize" are ignored and their callback is never invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_AUTHORIZE -> authorize(param, callback)
        }
    }

    private fun authorize(param: JSONObject, callback: ICallback) {
        callback.onSuccess(null)
    }
}
