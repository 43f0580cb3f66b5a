/*
 * Told of a client's start, each fix and failures; error may be null.
 */
package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.sdk.location.model.Location

interface LocationCallback {
    fun onStartLocation()
    fun onLocationResult(location: Location)
    fun onFailure(error: String? = null)
}
