package com.syvonix.lib.applet.modules.ext

/**
 * Runs action on each item of a copy of the list, so an action may add or remove items of the
 * list meanwhile.
 */
fun <T> List<T>.forEachSafely(action: (T) -> Unit) = toList().forEach(action)
