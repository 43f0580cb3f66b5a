package com.syvonix.lib.applet.sdk.location

interface ILocationClient {
    fun startLocation()
    fun stopLocation()
}
