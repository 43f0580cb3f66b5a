package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import org.json.JSONArray

/**
 * An activity that is finishing or destroyed takes no more work.
 */
fun Activity.isInvalid(): Boolean = isFinishing || isDestroyed

/**
 * The view ids a script publishes to, given as a JSON array ("[1,2]"); null when there are none
 * or the text is not such an array.
 */
fun String?.parseViewIds(): IntArray? {
    if (this.isNullOrBlank()) {
        return null
    }
    return try {
        val array = JSONArray(this)
        IntArray(array.length()) { array.optInt(it) }
    } catch (e: Exception) {
        null
    }
}
