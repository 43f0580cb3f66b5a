package com.syvonix.lib.applet.utils

/**
 * Whether a header of this name is there, in any letter case.
 */
fun Map<String, *>.containsKeyIgnoreCase(key: String): Boolean = keys.any { it.equals(key, ignoreCase = true) }
