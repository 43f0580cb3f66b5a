package com.syvonix.lib.applet.api.location

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.modules.location.LocationClientManager
import org.json.JSONObject

/**
 * The applet's location, once its location scope (the background one for background updates) is
 * granted: one fix (getLocation) through LocationClientManager, continuous updates through
 * LocationController on the default client, each fix sent to the service as onLocationChange.
 * The updates pause and resume with the applet and stop when it closes.
 */
internal class LocationApi(private val host: Host) : BaseApi(host.activity) {

    private val clientManager = LocationClientManager(host)

    private val controller = LocationController()

    override fun apis() = arrayOf("getLocation", "startLocationUpdate", "startLocationUpdateBackground", "stopLocationUpdate")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        if (event == "stopLocationUpdate") {
            controller.stopLocationWithCallback(host.activity, callback)
            return
        }
        val background = event == "startLocationUpdateBackground"
        val coordType = if (param.optString("type") == "gcj02") CoordType.GCJ02 else CoordType.WGS84
        val request = ScopeRequest()
        request.addScope(if (background) AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND else AppletScopeBean.SCOPE_USER_LOCATION)
        AppletScopeManager(context, host.appId).requestScope(host, request) { granted ->
            when {
                !granted -> callback.authDeny(event)
                event == "getLocation" -> clientManager.requestLocation(param.optBoolean("isHighAccuracy"), coordType, answer(callback, null))
                background -> controller.startBackgroundLocation("", host.activity, coordType, answer(callback, "onLocationChange"))
                else -> controller.startLocation("", host.activity, coordType, answer(callback, "onLocationChange"))
            }
        }
    }

    /**
     * Answers the call once: with the fix, or (when fixes go to the service as [updateEvent]) when
     * locating starts.
     */
    private fun answer(callback: ICallback, updateEvent: String?) = object : LocationCallback {
        var pending: ICallback? = callback

        override fun onStartLocation() {
            if (updateEvent == null) return
            pending?.onSuccess(null)
            pending = null
        }

        override fun onLocationResult(location: Location) {
            val fix = JSONObject(gSon.toJson(location))
            if (updateEvent == null) pending?.onSuccess(fix) else host.sendToServiceJSBridge(updateEvent, fix.toString())
        }

        override fun onFailure(error: String?) {
            pending?.fail(error.orEmpty())
            pending = null
        }
    }

    override fun onPause() = controller.pauseLocation(host.activity)

    override fun onResume() = controller.resumeLocation(host.activity)

    override fun onDestroy() {
        controller.stopLocation(host.activity)
        clientManager.destroyAll()
    }
}
