package com.syvonix.lib.applet.rest.model

/** One fact about this device or user that the store's gray-release rules may match. */
data class GrayAppletVersionConfig(var key: String, var value: Any)
