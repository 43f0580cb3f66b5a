/*
 * Wraps Android's LocationManager to deliver fixes through a LocationCallback, either once or
 * continuously. startLocation registers one listener for the network provider. It adds the GPS
 * provider when high accuracy or continuous updates are requested, and in single-shot mode it also
 * arms a 25-second timeout. Every fix passes through the listener, which keeps the best one in
 * lastLocation and decides whether to report it and stop. stopLocation unregisters the listener
 * and cancels the timeout. convertLocation turns whichever platform Location is chosen into the
 * SDK's Location model.
 */
package com.syvonix.mop.plugins.modules.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.R
import java.util.Locale

class LocationClient(
    private val context: Context,
    singleUpdate: Boolean,
    reuseLocation: Boolean,
    highAccuracy: Boolean,
    coordType: CoordType?,
    callback: LocationCallback
) :
    AbstractLocationClient(singleUpdate, reuseLocation, highAccuracy, coordType, callback) {

    companion object {
        const val DEFAULT_FLAG = 0
        private const val TAG = "LocationClient"
    }

    /**
     * Looked up once on first use. `as?` yields null instead of throwing when the service is
     * missing, and startLocation turns that null into a failure callback.
     */
    private val locationManagerDelegate = lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    private fun getLocationManager2(): LocationManager? {
        return locationManagerDelegate.value
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this client, so
     * the timeout runs on that thread.
     */
    private val handler = Handler()
    /**
     * Fires only in single-shot mode, after 25000 ms without a finishing fix. It stops updates
     * first so no further fix can also report. It then returns the best fix seen so far or, if
     * none arrived, falls back to the providers' last known positions.
     */
    private val timeoutRunnable = Runnable {
        stopLocation()
        if (lastLocation != null) {
            FLog.d(TAG, "定位超时，取最优结果返回")
            callback.onLocationResult(convertLocation(lastLocation!!))
        } else {
            FLog.d(TAG, "定位超时，从LastKnownLocation取结果")
            callbackLastKnownLocation(getLocationManager2()!!)
        }
    }

    /**
     * Best fix of the current request, reset to null at each startLocation. The GPS branch in the
     * listener may mutate it in place.
     */
    private var lastLocation: Location? = null
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            val strSdkVer = if (Build.VERSION.SDK_INT >= 26) {
                ", verticalAccuracyMeters:${location?.verticalAccuracyMeters}"
            } else {
                ""
            }
            FLog.d(
                TAG, "locationResult: provider:${location?.provider}" +
                    ", latitude:${location?.latitude}, longitude:${location?.longitude}" +
                    ", accuracy:${location?.accuracy}" +
                    ", altitude:${location?.altitude}" +
                    ", speed:${location?.speed}" +
                    strSdkVer
            )
            // `run` with `return@run` gives an early exit that skips all reporting when the
            // platform passes a null fix.
            run {
                if (location == null) {
                    return@run
                }

                // The kept fix is replaced only when LocationUtils.isBetterLocation ranks the new
                // one above it.
                if (LocationUtils.isBetterLocation(location, lastLocation)) {
                    lastLocation = location
                }

                //若fix已经是gps，不再将之后的fix定位结果赋值
                if (location.provider == LocationManager.GPS_PROVIDER
                    && lastLocation!!.provider != LocationManager.GPS_PROVIDER
                ) {
                    // The kept fix keeps its position from another provider but takes the GPS-only
                    // extras, so a later report carries altitude, speed and vertical accuracy when
                    // GPS has them.
                    if (location.hasAltitude()) {
                        lastLocation!!.altitude = location.altitude
                    }

                    if (location.hasSpeed()) {
                        lastLocation!!.speed = location.speed
                    }

                    if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) {
                        lastLocation!!.verticalAccuracyMeters = location.verticalAccuracyMeters
                    }
                }

                // In continuous mode every fix reports the current best one and listening goes on;
                // the finishing rules below apply only to single-shot requests.
                if (!singleUpdate) {
                    callback.onLocationResult(convertLocation(lastLocation!!))
                    return@run
                }

                // Single-shot ends on the first fix when high accuracy is off or the device has no
                // GPS provider, and that fix itself is reported. Otherwise it waits for a GPS fix
                // better than 30 m. For example, 45 m keeps listening while 20 m stops and reports
                // the kept best fix.
                if (!highAccuracy || !getLocationManager2()!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                    if (!highAccuracy) {
                        FLog.d(TAG, "onLocationChanged，非高精度模式定位，定位成功，终止定位")
                    } else {
                        FLog.d(TAG, "onLocationChanged，高精度模式定位，设备不支持GPS定位，网络定位成功，终止定位")
                    }
                    stopLocation()
                    callback.onLocationResult(convertLocation(location))
                } else if (location.provider == LocationManager.GPS_PROVIDER
                    && location.hasAccuracy() && location.accuracy < 30
                ) {
                    FLog.d(TAG, "onLocationChanged，高精度模式定位，GPS定位成功，终止定位")
                    stopLocation()
                    callback.onLocationResult(convertLocation(lastLocation!!))
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }

    @SuppressLint("MissingPermission")
    override fun startLocation() {
        // Without a location service nothing can be requested, so the caller gets a failure at
        // once, inside this call.
        if (getLocationManager2() == null) {
            FLog.e(TAG, "location service is null!")
            callback.onFailure("location service is null!")
            return
        }

        lastLocation = null
        var hasProvider = false
        // allProviders lists providers present on the device whether or not they are enabled, so a
        // disabled provider is still requested here.
        if (getLocationManager2()!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            hasProvider = true
            onStartLocation()
            getLocationManager2()!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000L, 0f, locationListener
            )
        }
        // GPS is used only for high-accuracy or continuous requests. Its interval is 2000 ms for
        // single-shot and 1000 ms for continuous, and the minimum distance is 0 so every update is
        // delivered.
        if (highAccuracy || !singleUpdate) {
            if (getLocationManager2()!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                // onStartLocation is signalled once even when both providers are registered.
                if (!hasProvider) {
                    onStartLocation()
                }
                hasProvider = true
                getLocationManager2()!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    (if (singleUpdate) 2000 else 1000).toLong(), 0f, locationListener
                )
            }
        }
        if (hasProvider) {
            if (singleUpdate) {
                // The timeout is not armed in continuous mode, where updates go on until
                // stopLocation.
                handler.postDelayed(timeoutRunnable, 25000)
            }
        } else {
            // Neither network nor GPS exists on the device, so nothing was registered and no
            // timeout is pending.
            callback.onFailure("all location providers not supported!")
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopLocation() {
        // Called from the timeout, from the listener's finishing branches and by callers. The `?.`
        // skips removal when there is no location service.
        super.stopLocation()
        getLocationManager2()?.removeUpdates(locationListener)
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Decides only which failure message callbackLastKnownLocation sends.
     */
    private fun isAnyProviderEnabled(locationManager: LocationManager): Boolean {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )
    }

    @SuppressLint("MissingPermission")
    private fun callbackLastKnownLocation(locationManager: LocationManager) {
        var networkLocation: Location? = null
        // Each lookup has its own try, so an exception from one provider, such as a missing
        // provider or permission, does not prevent the other lookup.
        try {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            FLog.d(TAG, "callbackLastKnownLocation networkLocation:${networkLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var gpsLocation: Location? = null
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            FLog.d(TAG, "callbackLastKnownLocation gpsLocation:${gpsLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (networkLocation == null && gpsLocation == null) {
            FLog.d(TAG, "callbackLastKnownLocation failure!")
            // Both providers disabled gets a message asking the user to turn on location.
            // Otherwise onFailure is called without a message.
            if (!isAnyProviderEnabled(locationManager)) {
                val failureMessage = context.getString(R.string.fin_mop_plugins_open_location_service_tip)
                FLog.d(TAG, failureMessage)
                callback.onFailure(failureMessage)
            } else {
                callback.onFailure()
            }
        } else {
            // A missing network fix means GPS is used. When both exist, the network fix wins only
            // if isBetterLocation ranks it above the GPS one.
            val bastLocation = if (networkLocation == null) {
                gpsLocation!!
            } else if (LocationUtils.isBetterLocation(networkLocation, gpsLocation)) {
                networkLocation
            } else {
                gpsLocation!!
            }
            FLog.d(TAG, "callbackLastKnownLocation bastLocation:${bastLocation}")
            callback.onLocationResult(convertLocation(bastLocation))
        }
    }

    private fun convertLocation(location: Location): com.syvonix.lib.applet.sdk.location.model.Location {
        // Fields the fix lacks become 0, and vertical accuracy is read only on API 26 and above.
        var accuracy = 0.0
        if (location.hasAccuracy()) {
            accuracy = location.accuracy.toDouble()
        }
        var altitude = 0.0
        if (location.hasAltitude()) {
            altitude = location.altitude
        }
        var speed = 0f
        if (location.hasSpeed()) {
            speed = location.speed
        }
        var verticalAccuracyMeters = 0.0
        if (Build.VERSION.SDK_INT >= 26) {
            if (location.hasVerticalAccuracy()) {
                verticalAccuracyMeters = location.verticalAccuracyMeters.toDouble()
            }
        }
        var coordinate = Coordinate(location.latitude, location.longitude)
        // Platform coordinates are treated as WGS84 and converted only when a target type was
        // requested. With no type they pass through and are labelled "wgs84".
        if (coordType != null) {
            coordinate = convertCoordinate(coordinate, CoordType.WGS84, coordType!!)
        }
        val coordTypeInner = coordType?.name?.toLowerCase(Locale.getDefault()) ?: "wgs84"

        // The horizontal accuracy fills both the fourth and the last argument.
        return com.syvonix.lib.applet.sdk.location.model.Location(
            coordTypeInner,
            coordinate.latitude,
            coordinate.longitude,
            accuracy,
            altitude,
            speed,
            verticalAccuracyMeters,
            accuracy
        )
    }

}
