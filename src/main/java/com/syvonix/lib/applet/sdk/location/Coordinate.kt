/*
 * A latitude and longitude in degrees, equal when both match.
 */
package com.syvonix.lib.applet.sdk.location

data class Coordinate(val latitude: Double, val longitude: Double)
