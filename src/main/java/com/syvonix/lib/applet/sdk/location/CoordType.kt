package com.syvonix.lib.applet.sdk.location

/**
 * The coordinate systems applets ask for: WGS84 as the platform gives it, or GCJ02 as maps in
 * China use it.
 */
enum class CoordType { WGS84, GCJ02 }
