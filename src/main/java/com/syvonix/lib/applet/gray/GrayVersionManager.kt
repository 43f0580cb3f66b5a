/*
 * Builds the key/value list used to pick gray applet versions. Device model, OS release and the
 * fixed runtime version are stored once in a shared map by collectBaseInfo, which should run
 * before queries. Network type is refreshed on each query, and host-supplied entries are appended
 * after the map's entries.
 */
package com.syvonix.lib.applet.gray

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.DeviceInfo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.utils.ReflectUtils

object GrayVersionManager {

    private val extraInfo = mutableMapOf<String, Any>()

    private fun appendNetType() {
        when (val netType = DeviceInfo.getNetworkType(FinAppClient.application!!)) {
            // A null or "unknown" network type is skipped, so any netType recorded by an earlier
            // call stays in the map unchanged.
            null, "unknown" -> {
            }
            else -> {
                extraInfo["netType"] = netType
            }
        }
    }

    fun collectBaseInfo() {
        extraInfo["phoneModels"] = Build.MODEL
        extraInfo["aSysVer"] = Build.VERSION.RELEASE
        extraInfo["aRunTimeVer"] = "2.48.1"
        appendNetType()
    }

    fun getGrayVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        appendNetType()
        val list = extraInfo.map { GrayAppletVersionConfig(it.key, it.value) }.toMutableList()
        FinAppClient.grayVersionHandler.let { handler ->
            // 宿主实现了该方法时使用 grayVersionHandler，否则使用 appletHandler
            val implemented = ReflectUtils.hasMethod(handler, "getGrayAppletVersionConfigs")
            if (handler != null && implemented) {
                handler.getGrayAppletVersionConfigs(appId)
            } else {
                FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId)
            }
        }?.let(list::addAll)
        FLog.d("GrayVersionManager", "grayAppletVersionConfigs : $list")
        return list
    }
}
