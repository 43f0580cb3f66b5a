/*
 * Runs at most one location client per controller, for foreground or background updates, and keeps
 * the app host and the foreground service in step with it. Each start first tears down any
 * existing client through releaseClient. It then wraps the caller's callback so the host is told
 * location is in use once the client reports it has started, and builds the client with one of two
 * factories chosen by the source string. Pause and resume keep the client but withdraw or renew
 * the host notice, while the stop methods destroy it.
 */
package com.syvonix.lib.applet.api.location

import android.app.Activity
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

class LocationController {

    private var locationClient: ILocationClient? = null

    // Identifies this controller to the app host when reporting location usage
    private val ownerHash = hashCode()

    /**
     * Set true only by startBackgroundLocation and cleared by every releaseClient, so a plain
     * startLocation leaves isActive false.
     */
    private var active = false

    val isActive: Boolean get() = active

    /**
     * Destroys the client, withdraws the host notice under ownerHash, stops the service only if
     * the client allowed background use, then drops the reference so later calls see no client.
     */
    private fun releaseClient(activity: Activity) {
        active = false
        locationClient?.let {
            it.destroy()
            // Only a FinAppHomeActivity supplies an appHost; with any other Activity, host
            // reporting is skipped.
            val host = (activity as? FinAppHomeActivity)?.appHost
            host?.cancelUsing(ownerHash)
            if (it.allowBackground) {
                FinAppLocationForegroundService.stop(activity)
            }
        }
        locationClient = null
    }

    fun startLocation(
        locationClientFrom: String,
        activity: Activity,
        coordType: CoordType,
        callback: LocationCallback
    ) {
        // Releasing first keeps a repeated start from leaving the previous client, its host notice
        // or its service running.
        releaseClient(activity)
        val locationCallback = object : LocationCallback {
            override fun onStartLocation() {
                val host = (activity as? FinAppHomeActivity)?.appHost
                host?.notifyUsingLocation(ownerHash)
                callback.onStartLocation()
            }

            override fun onLocationResult(result: Location) {
                callback.onLocationResult(result)
            }

            override fun onFailure(err: String?) {
                callback.onFailure(err)
            }
        }
        // Any value other than exactly "mapSdk" falls back to createLocationClient.
        locationClient = if (locationClientFrom == "mapSdk") {
            createLocationClientReflective(
                activity, needFilter = false,
                whenInForeground = false,
                saveFlag = true, coordType = coordType, callback = locationCallback
            )
        } else {
            createLocationClient(
                activity, needFilter = false,
                whenInForeground = false,
                saveFlag = true, coordType = coordType, callback = locationCallback
            )
        }

        locationClient!!.startLocation()
    }

    fun startBackgroundLocation(
        locationClientFrom: String,
        activity: Activity,
        coordType: CoordType,
        callback: LocationCallback
    ) {
        releaseClient(activity)
        // Must come after releaseClient, which resets active to false.
        active = true
        val locationCallback = object : LocationCallback {
            override fun onStartLocation() {
                val host = (activity as? FinAppHomeActivity)?.appHost
                host?.notifyUsingLocation(ownerHash)
                callback.onStartLocation()
                // The service starts only after the client reports it has started.
                FinAppLocationForegroundService.start(activity)
            }

            override fun onLocationResult(result: Location) {
                callback.onLocationResult(result)
            }

            override fun onFailure(err: String?) {
                callback.onFailure(err)
            }
        }
        locationClient = if (locationClientFrom == "mapSdk") {
            createLocationClientReflective(
                activity, needFilter = false,
                whenInForeground = true,
                saveFlag = true, coordType = coordType, callback = locationCallback
            )
        } else {
            createLocationClient(
                activity, needFilter = false,
                whenInForeground = true,
                saveFlag = true, coordType = coordType, callback = locationCallback
            )
        }
        locationClient!!.startLocation()
    }

    /**
     * Keeps the client so resumeLocation can restart it, and leaves the foreground service
     * running.
     */
    fun pauseLocation(activity: Activity) {
        val client = locationClient
        client?.let {
            it.pause()
            val host = (activity as? FinAppHomeActivity)?.appHost
            host?.cancelUsing(ownerHash)
        }
    }

    fun resumeLocation(activity: Activity) {
        val client = locationClient
        if (client != null) {
            // resume reports whether the host should be notified again.
            val shouldNotify = client.resume()
            if (shouldNotify) {
                val host = (activity as? FinAppHomeActivity)?.appHost
                host?.notifyUsingLocation(ownerHash)
            }
            // Runs independently of shouldNotify, so a started background client always renews the
            // host notice and the service.
            if (client.allowBackground && client.isStarted) {
                val host = (activity as? FinAppHomeActivity)?.appHost
                host?.notifyUsingLocation(ownerHash)
                FinAppLocationForegroundService.start(activity)
            }
        }
    }

    fun stopLocation(activity: Activity) {
        releaseClient(activity)
    }

    /**
     * Reports through the callback: fail when no client exists, otherwise onSuccess with null
     * after release.
     */
    fun stopLocationWithCallback(activity: Activity, callback: ICallback?) {
        if (locationClient == null) {
            callback?.fail("location update not enabled")
            return
        }
        releaseClient(activity)
        callback?.onSuccess(null)
    }
}
