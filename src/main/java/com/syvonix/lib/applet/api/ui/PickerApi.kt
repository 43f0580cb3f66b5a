package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.picker.PickerHelper
import org.json.JSONObject

/**
 * The service's pickers: each call opens its picker (PickerHelper) over the page it names
 * ("webviewId", else the current page), which answers the service's callback itself with the value
 * picked, or cancel. showDatePickerView picks a time when its "mode" is "time", else a date.
 */
class PickerApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf(
        "showDatePickerView", "showPickerView", "showMultiPickerView", "updateMultiPickerView", "showRegionPickerView"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageCore = host.targetPageCore(event, param, callback) ?: return
        val activity = host.activity
        val params = param.toString()
        val callbackId = callback.event.callbackId
        activity.runOnUiThread {
            when (event) {
                "showDatePickerView" -> if (param.optString("mode") == "time") {
                    PickerHelper.showTimePickerView(activity, params, callbackId, pageCore)
                } else {
                    PickerHelper.showDatePickerView(activity, params, callbackId, pageCore)
                }
                "showPickerView" -> PickerHelper.showPickerView(activity, params, callbackId, pageCore)
                "showMultiPickerView" -> PickerHelper.showMultiPickerView(activity, params, callbackId, pageCore)
                "updateMultiPickerView" -> PickerHelper.updateMultiPickerView(activity, params, callbackId, pageCore)
                "showRegionPickerView" -> PickerHelper.showRegionPickerView(activity, params, callbackId, pageCore)
            }
        }
    }
}
