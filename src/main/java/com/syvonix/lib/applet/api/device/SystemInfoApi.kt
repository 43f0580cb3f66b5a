/*
 * Answers applet queries about the system, device, window and app, plus requests to open the
 * app-details or Bluetooth settings pages, by delegating to a lazily built SystemInfoHandler.
 * Queries that answer at once go through invoke(event, param), which returns the handler's
 * JSONObject as a string with "errMsg" set to "<event>:ok", or null if the handler yields nothing
 * or throws. The callback overload serves getSystemInfo, getRendererUserAgent and the two
 * settings-opening events, reporting through ICallback. getSystemInfo and getSystemInfoSync read
 * the same handler method and differ only in how the result is delivered.
 */
package com.syvonix.lib.applet.api.device

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class SystemInfoApi(host: Host) : SyncApi(host.activity) {

    /**
     * Built on first use, so constructing this api does not build the handler; the one instance is
     * then shared by every event.
     */
    private val systemInfoHandler: SystemInfoHandler by lazy {
        SystemInfoHandler(host)
    }

    companion object {
        private const val EVENT_GET_SYSTEM_INFO_SYNC = "getSystemInfoSync"
        private const val EVENT_GET_APP_BASE_INFO = "getAppBaseInfo"
        private const val EVENT_GET_SYSTEM_SETTING = "getSystemSetting"
        private const val EVENT_GET_DEVICE_INFO = "getDeviceInfo"
        private const val EVENT_GET_RENDERER_USER_AGENT = "getRendererUserAgent"
        private const val EVENT_GET_APP_AUTHORIZE_SETTING = "getAppAuthorizeSetting"
        private const val EVENT_GET_WINDOW_INFO = "getWindowInfo"
        private const val EVENT_OPEN_SYSTEM_BLUETOOTH_SETTING = "openSystemBluetoothSetting"
        private const val EVENT_OPEN_APP_AUTHORIZE_SETTING = "openAppAuthorizeSetting"
        private const val EVENT_GET_SYSTEM_INFO = "getSystemInfo"
    }

    /**
     * Returns null for any name not matched here, including the four names that only the callback
     * overload serves.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            EVENT_GET_SYSTEM_INFO_SYNC -> getSystemInfoSync()
            EVENT_GET_APP_BASE_INFO -> getAppBaseInfo()
            EVENT_GET_SYSTEM_SETTING -> getSystemSetting()
            EVENT_GET_DEVICE_INFO -> getDeviceInfo()
            EVENT_GET_WINDOW_INFO -> getWindowInfo()
            EVENT_GET_APP_AUTHORIZE_SETTING -> {
                getAppAuthorizeSetting()
            }
            else -> null
        }
    }

    /**
     * Each name listed here is matched by exactly one of the two invoke overloads: six by the
     * returning overload, four by the callback one.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            EVENT_GET_SYSTEM_INFO,
            EVENT_GET_SYSTEM_INFO_SYNC,
            EVENT_GET_SYSTEM_SETTING,
            EVENT_GET_DEVICE_INFO,
            EVENT_GET_APP_BASE_INFO,
            EVENT_GET_RENDERER_USER_AGENT,
            EVENT_GET_WINDOW_INFO,
            EVENT_OPEN_APP_AUTHORIZE_SETTING,
            EVENT_OPEN_SYSTEM_BLUETOOTH_SETTING,
            EVENT_GET_APP_AUTHORIZE_SETTING
        )
    }

    /**
     * Names not matched here are ignored, and the callback is never called for them.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_GET_SYSTEM_INFO -> getSystemInfo(callback)
            EVENT_GET_RENDERER_USER_AGENT -> getRendererUserAgent(callback)
            EVENT_OPEN_APP_AUTHORIZE_SETTING -> openAppAuthorizeSetting(callback)
            EVENT_OPEN_SYSTEM_BLUETOOTH_SETTING -> openSystemBluetoothSetting(callback)
        }
    }

    /**
     * A null user agent reports onFail() with no arguments, and a non-null one is passed to
     * onSuccess unchanged.
     */
    private fun getRendererUserAgent(callback: ICallback) {
        val res = systemInfoHandler.getRendererUserAgent()
        res?.let {
            callback.onSuccess(res)
        } ?: kotlin.run {
            callback.onFail()
        }
    }

    /**
     * A null result goes to the cancelAsFail helper rather than onFail, unlike
     * getRendererUserAgent.
     */
    private fun getSystemInfo(callback: ICallback) {
        val res = systemInfoHandler.getSystemInfo()
        if (res == null) {
            callback.cancelAsFail()
        } else {
            callback.onSuccess(res)
        }
    }

    /**
     * Opens this app's system details page, where permissions are managed, using a
     * "package:<packageName>" URI; NEW_TASK lets the page start from a non-activity context.
     */
    private fun openAppAuthorizeSetting(callback: ICallback) {
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", context.packageName, null)
            callback.startActivity(intent)
        } catch (e: Exception) {
            callback.onFail()
            // Returning here keeps onSuccess from also firing after a failure.
            return
        }
        callback.onSuccess(null)
    }

    /**
     * Unlike openAppAuthorizeSetting this has no try, so a failure in startActivity propagates and
     * success is reported right after the start request.
     */
    private fun openSystemBluetoothSetting(callback: ICallback) {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        callback.startActivity(intent)
        callback.onSuccess(null)
    }

    private fun getAppAuthorizeSetting(): String? {
        var res: String? = null
        try {
            // put adds errMsg to the handler's own object and returns that object, so the chain
            // yields its string; a null from the handler skips put and leaves res null.
            res = systemInfoHandler.getAppAuthorizeSetting()?.put("errMsg", "getAppAuthorizeSetting:ok")?.toString()
        } catch (e: Throwable) {
            // Any Throwable is logged and swallowed, so callers see null instead of an exception.
            e.printStackTrace()
        }
        return res
    }

    private fun getWindowInfo(): String? {
        var res: String? = null
        try {
            // Same pattern as getAppAuthorizeSetting: a null or throwing handler gives null.
            res = systemInfoHandler.getWindowInfo()?.put("errMsg", "getWindowInfo:ok")?.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return res
    }

    private fun getSystemSetting(): String? {
        var res: String? = null
        try {
            // Same errMsg pattern; the handler's object gains an errMsg key.
            res = systemInfoHandler.getSystemSetting()?.put("errMsg", "getSystemSetting:ok")?.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return res
    }

    private fun getDeviceInfo(): String? {
        var res: String? = null
        try {
            // Same errMsg pattern, returning null on a handler failure.
            res = systemInfoHandler.getDeviceInfo()?.put("errMsg", "getDeviceInfo:ok")?.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return res
    }

    /**
     * 获取app基本信息
     * @return 返回app基本信息
     */
    private fun getAppBaseInfo(): String? {
        var res: String? = null
        try {
            // Same errMsg pattern applied to the app base info.
            res = systemInfoHandler.getAppBaseInfo()?.put("errMsg", "getAppBaseInfo:ok")?.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return res
    }

    private fun getSystemInfoSync(): String? {
        var res: String? = null
        try {
            // Reuses the handler method behind the async getSystemInfo, tagging it
            // "getSystemInfoSync:ok" instead.
            res = systemInfoHandler.getSystemInfo()?.put("errMsg", "getSystemInfoSync:ok")?.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res
    }
}
