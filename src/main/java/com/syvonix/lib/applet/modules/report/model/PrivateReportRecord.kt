package com.syvonix.lib.applet.modules.report.model

/** The host app a private report comes from, and the SDK in it. */
data class AppInfo(
    val app_id: String,
    val app_name: String,
    val app_version: String,
    val sdk_key: String,
    val sdk_version: String,
    val sdk_fingerprint: String?
)

/** The device a private report comes from ("height*width" pixels for its window). */
data class DeviceInfo(
    val uuid: String,
    val os: String,
    val os_version: String,
    val brand: String,
    val model: String,
    val window_size: String
)

/**
 * One private report to a store: its app and device, the events, when it was made, and the host's extra APM facts.
 * The events are typed Any so that Gson writes each by its own event class, which holds its data.
 */
data class PrivateReportRecord(
    val app_info: AppInfo,
    val device_info: DeviceInfo,
    val events: List<Any>,
    val timestamp: Long,
    val extend_info: Map<String, Any>
)

/** The host app a common (functional) report comes from. */
data class CommonAppInfo(
    val app_id: String,
    val app_name: String,
    val app_version: String,
    val sdk_version: String
)

/** A common report: the app, the device and when it was made. */
data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: DeviceInfo,
    val timestamp: Long
)
