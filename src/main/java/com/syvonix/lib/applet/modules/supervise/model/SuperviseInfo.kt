package com.syvonix.lib.applet.modules.supervise.model

/**
 * What the regulator's report (getSuperviseInfo) tells about the device and the host app, in the
 * order SuperviseInfoProvider fills it; a value it does not collect is an empty string.
 */
data class SuperviseInfo(
    val systemVersion: String,
    val deviceModel: String,
    val deviceBrand: String,
    val deviceId: String,
    val imei: String,
    val imsi: String,
    val mac: String,
    val ip: String,
    val location: String,
    val netType: String,
    val carrier: String,
    val screenSize: String,
    val appVersion: String,
    val appVersionCode: String,
    val bundleId: String
)
