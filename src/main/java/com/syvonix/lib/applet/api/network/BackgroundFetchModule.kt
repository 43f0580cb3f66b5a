/*
 * Routes the three background fetch API events to one BackgroundFetchHandler and logs each call
 * with its parameters. The handler is created lazily on first use, so no store lookup happens
 * until an event arrives. Each handler method reports its own outcome through the callback passed
 * in.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

internal class BackgroundFetchModule(host: Host) : BaseApi(host.activity) {

    /**
     * The handler is built with the activity's Application, so store lookups use the application
     * context rather than the activity.
     */
    private val backgroundFetchHandler by lazy {
        BackgroundFetchHandler(host.activity.application, host)
    }

    override fun apis(): Array<String> = arrayOf(
        API_SET_BACKGROUND_FETCH_TOKEN,
        API_GET_BACKGROUND_FETCH_TOKEN,
        API_GET_BACKGROUND_FETCH_DATA
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            API_SET_BACKGROUND_FETCH_TOKEN -> {
                backgroundFetchHandler.setToken(event, param, callback)
            }
            API_GET_BACKGROUND_FETCH_TOKEN -> {
                backgroundFetchHandler.getToken(event, param, callback)
            }
            API_GET_BACKGROUND_FETCH_DATA -> {
                backgroundFetchHandler.getFetchedData(event, param, callback)
            }
            else -> {
                // An event outside apis() fails with the argument-less onFail, with no
                // event-specific message.
                callback.onFail()
            }
        }
    }

    companion object {
        private const val TAG = "BackgroundFetchModule"
        private const val API_SET_BACKGROUND_FETCH_TOKEN = "setBackgroundFetchToken"
        private const val API_GET_BACKGROUND_FETCH_TOKEN = "getBackgroundFetchToken"
        private const val API_GET_BACKGROUND_FETCH_DATA = "getBackgroundFetchData"
    }
}
