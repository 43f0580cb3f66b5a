/*
 * Serves the "getSuperviseInfo" bridge event by building supervision information and returning it
 * as a JSON object. When the host configuration disables the feature, the callback is told so
 * instead and no info is built.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.supervise.SuperviseInfoProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class SuperviseInfoApi(private val host: Host) : BaseApi(host.activity) {

    companion object {}

    override fun apis(): Array<String> = arrayOf("getSuperviseInfo")

    /**
     * Any event other than the one listed in apis() gets no callback at all.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {

        when (event) {
            "getSuperviseInfo" -> getSuperviseInfo(callback)
        }

    }

    @SuppressLint("StaticFieldLeak")
    private fun getSuperviseInfo(callback: ICallback) {
        if (host.finAppConfig.isDisableGetSuperviseInfo) {
            callback.disabled("getSuperviseInfo")
            return
        }

        val superviseInfo = SuperviseInfoProvider(context).buildSuperviseInfo()
        FLog.d("SuperviseModule", "getSuperviseInfo:$superviseInfo")
        // The info is serialized to a string with Gson, then parsed back into a JSONObject for the
        // callback.
        callback.onSuccess(JSONObject(gSon.toJson(superviseInfo)))
    }
}
