/*
 * Runs single-shot location requests for a host, keeping each client in a list until it finishes
 * so destroyAll can tear down the ones still running. When a client starts or finishes, the
 * manager tells the host through a per-manager token, but only when the host is an AppHost.
 */
package com.syvonix.mop.plugins.modules.location

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

class LocationClientManager(private val host: Host) {

    private val clientsDelegate = lazy {
        mutableListOf<LocationClient>()
    }
    private val clients: MutableList<LocationClient> by clientsDelegate

    /**
     * One token shared by every request of this manager, passed to both notifyUsingLocation and
     * cancelUsing.
     */
    private val usageToken = hashCode()

    fun requestLocation(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // Declared first so the callback object can refer to the client it belongs to; its methods
        // read the variable only after assignment.
        var locationClient: LocationClient? = null
        locationClient = LocationClient(host.activity, true, false, highAccuracy,
            coordType, object : LocationCallback {
                override fun onStartLocation() {
                    callback.onStartLocation()
                    notifyUsing()
                }

                override fun onFailure(error: String?) {
                    // Finished clients leave the list, so destroyAll only touches running ones.
                    clients.remove(locationClient)
                    callback.onFailure(error)
                    cancelUsing()
                }

                override fun onLocationResult(location: Location) {
                    clients.remove(locationClient)
                    callback.onLocationResult(location)
                    cancelUsing()
                }
            })
        // Added before starting because startLocation can call onFailure synchronously, and the
        // removal there must find it.
        clients.add(locationClient)
        locationClient.startLocation()
    }

    fun destroyAll() {
        clients.forEach { it.destroy() }
        clients.clear()
        cancelUsing()
    }

    private fun notifyUsing() {
        if (host is AppHost) {
            host.notifyUsingLocation(usageToken)
        }
    }

    private fun cancelUsing() {
        if (host is AppHost) {
            host.cancelUsing(usageToken)
        }
    }

}
