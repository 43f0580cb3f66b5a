/*
 * Serves the request-cache bridge calls by passing each one to a RequestCacheApi that is created
 * on first use. Only getRequestCache answers synchronously, with a string. The add, delete and
 * clear calls report back through a callback.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class RequestCacheApi2(host: Host) : SyncApi(host.activity) {

    /**
     * Lazy, so the handler is built on the first call that reaches it rather than when this API is
     * constructed.
     */
    private val requestCacheHandler by lazy { RequestCacheApi(host) }

    override fun apis(): Array<String> {
        return arrayOf(
            "addRequestCache",
            "getRequestCache",
            "deleteRequestCache",
            "deleteRequestCaches",
            "clearRequestCaches"
        )
    }

    /**
     * Any event other than getRequestCache returns an empty string. An exception from the handler
     * is logged and turned into an apiFail result with an empty message, so nothing is thrown back
     * to the caller.
     */
    override fun invoke(event: String, param: JSONObject): String {
        return when (event) {
            GET_REQUEST_CACHE -> {
                FLog.d(TAG, "invoke(sync): $event ; param: $param")
                try {
                    requestCacheHandler.getCacheData(event, param)
                } catch (t : Exception) {
                    FLog.e(TAG, "invoke: ", t)
                    apiFail(event, "").toString()
                }
            }
            else -> ""
        }
    }

    /**
     * getRequestCache has no branch here, so calling it asynchronously, or calling any unlisted
     * event, ends in onFail.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            ADD_REQUEST_CACHE -> requestCacheHandler.setCache(event, param, callback)
            "deleteRequestCache" -> requestCacheHandler.deleteCache(param, callback)
            "deleteRequestCaches" -> requestCacheHandler.deleteCaches(param, callback)
            "clearRequestCaches" -> requestCacheHandler.clearCache(callback)
            else -> callback.onFail()
        }
    }

    companion object {
        private const val TAG = "RequestCacheModule"
        private const val ADD_REQUEST_CACHE = "addRequestCache"
        private const val GET_REQUEST_CACHE = "getRequestCache"
    }
}
