/*
 * Handles the "request" event by passing its parameters to a lazily created RequestHandler,
 * optionally over cellular. If forceCellularNetwork is set and no delegated handler exists for the
 * config, the request runs directly when cellular is already active. Otherwise a cellular network
 * is requested and its socket factory is passed along. forceCellularNetworkError is reported when
 * cellular is disabled or no network is returned. Any other event fails. onDestroy cancels every
 * request, and cancelRequest cancels one task by id.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.CellularNetworkUtils
import org.json.JSONObject

class RequestApi(private val host: Host) : BaseApi(host.activity) {

    private val requestModuleHandler: RequestHandler by lazy {
        RequestHandler(host)
    }

    override fun apis(): Array<String> {
        return arrayOf("request")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> {
                val forceCellularNetwork = param.optBoolean("forceCellularNetwork", false)
                val delegatedHandler = requestModuleHandler.findDelegatedHandler(event, host.finAppConfig)
                // A delegated handler takes precedence, so forceCellularNetwork is ignored and the
                // plain request runs.
                if (forceCellularNetwork && delegatedHandler == null) {
                    val context = context
                    when {
                        CellularNetworkUtils.isCellularNetworkActive(context) -> {
                            requestModuleHandler.request(event, param, callback, null)
                        }
                        CellularNetworkUtils.isCellularNetworkEnabled(context) -> {
                            CellularNetworkUtils.requestCellularNetwork(context) {
                                if (it == null) {
                                    forceCellularNetworkError(callback)
                                } else {
                                    // A non-null network means cellular was obtained, so its
                                    // socket factory is passed to request in place of null.
                                    requestModuleHandler.request(event, param, callback, it.socketFactory)
                                }
                            }
                        }
                        else -> forceCellularNetworkError(callback)
                    }
                } else {
                    requestModuleHandler.request(event, param, callback, null)
                }
            }
            else -> {
                callback.onFail()
            }
        }
    }

    override fun onDestroy() {
        requestModuleHandler.cancelAll()
    }

    fun cancelRequest(taskId: String) {
        requestModuleHandler.cancelTask(taskId)
    }
}
