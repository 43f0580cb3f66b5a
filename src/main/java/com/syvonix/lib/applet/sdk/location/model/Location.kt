package com.syvonix.lib.applet.sdk.location.model

/**
 * A fix as it is handed to the applet; coordType is the lower-case name of the coordinate system.
 */
data class Location(
    val coordType: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Float,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
)
