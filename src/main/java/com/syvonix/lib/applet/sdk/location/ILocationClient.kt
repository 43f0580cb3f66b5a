package com.syvonix.lib.applet.sdk.location

interface ILocationClient {
    /** Whether it goes on locating in the background (kept up by the location foreground service). */
    val allowBackground: Boolean

    /** Locating, from the start reported until it stops. */
    val isStarted: Boolean

    fun startLocation()
    fun stopLocation()

    /** Stops for good. */
    fun destroy()

    /** Stops locating until resume, unless it goes on in the background. */
    fun pause()

    /** Starts again after a pause that stopped it; true when it did. */
    fun resume(): Boolean
}
