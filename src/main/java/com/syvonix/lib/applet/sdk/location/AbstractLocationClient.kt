/*
 * Subclasses implement startLocation and call onStartLocation once locating begins, and may use
 * convertCoordinate to hand fixes over in the requested system. isStarted and paused drive the
 * lifecycle: pause stops only a running client that may not locate in the background and flags it,
 * resume restarts only a flagged one, and destroy clears the flag first so a later resume returns
 * false.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The settings of one location request and the steps every client shares: telling the callback
 * that locating started, and converting coordinates between WGS84 and GCJ02.
 */
abstract class AbstractLocationClient(
    protected val singleUpdate: Boolean,
    override val allowBackground: Boolean,
    protected val highAccuracy: Boolean,
    protected val coordType: CoordType?,
    protected val callback: LocationCallback
) : ILocationClient {

    /**
     * Only onStartLocation sets this and stopLocation clears it, so subclasses can read it but not
     * write it.
     */
    final override var isStarted = false
        private set

    private var paused = false

    protected fun onStartLocation() {
        isStarted = true
        callback.onStartLocation()
    }

    /**
     * pause and destroy stop through this, so an override that skips super leaves isStarted true.
     */
    override fun stopLocation() {
        isStarted = false
    }

    override fun destroy() {
        paused = false
        stopLocation()
    }

    override fun pause() {
        // Example: a running client with allowBackground false is stopped and flagged; a
        // background client, or one never started, is left alone.
        if (!allowBackground && isStarted) {
            stopLocation()
            paused = true
        }
    }

    override fun resume(): Boolean {
        if (!paused) return false
        paused = false
        startLocation()
        return true
    }

    /**
     * GCJ02 shifts WGS84 by an offset that depends on the place; outside China both agree.
     * GCJ02 to WGS84 takes the offset at the given point back off, which is close to a metre.
     */
    protected fun convertCoordinate(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate {
        // Returns the input object itself, unconverted.
        if (from == to || outOfChina(coordinate)) return coordinate
        val (dLat, dLng) = gcj02Offset(coordinate)
        return if (to == CoordType.GCJ02) {
            Coordinate(coordinate.latitude + dLat, coordinate.longitude + dLng)
        } else {
            // The offset is taken at the input point in both directions, so a WGS84 to GCJ02 to
            // WGS84 round trip does not land exactly on the start.
            Coordinate(coordinate.latitude - dLat, coordinate.longitude - dLng)
        }
    }

    private fun outOfChina(c: Coordinate) =
        c.longitude < 72.004 || c.longitude > 137.8347 || c.latitude < 0.8293 || c.latitude > 55.8271

    private fun gcj02Offset(c: Coordinate): Pair<Double, Double> {
        val x = c.longitude - 105.0
        val y = c.latitude - 35.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = c.latitude / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Scales the raw terms to degrees by curvature terms built from A and EE at this latitude;
        // longitude also divides by cos(latitude).
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return dLat to dLng
    }

    private companion object {
        const val A = 6378245.0
        const val EE = 0.00669342162296594323
    }
}
