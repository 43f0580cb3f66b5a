/*
 * Null-tolerant helpers here work over org.json and Gson values: emptiness checks, list and
 * int-array conversion, clamped color channels and single-key reads from a JSON string. The read
 * and parse helpers catch JSONException, log it through FLog and fall back to a default instead of
 * throwing.
 */
package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.modules.log.FLog
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

fun JSONObject.isEmpty(): Boolean {
    return length() < 1
}

internal fun JSONObject?.isEmptyOrNull(): Boolean {
    return this == null || isEmpty()
}

fun <T> JSONArray?.jsonArrayToList(): MutableList<T>? {
    // Null gives null, while an empty array gives an empty list; elements are cast unchecked, so a
    // wrong T only fails where an element is later used.
    if (this == null) return null
    val list: MutableList<T>? = ArrayList()
    if (this.length() < 1) return list
    for (i in 0..(this.length() - 1)) {
        this.get(i)?.let {
            list?.add(it as T)
        }
    }
    return list
}

fun JSONArray.getColorChannel(index: Int): Int {
    // Clamps to 0..255, so 300 gives 255 and -5 gives 0.
    return min(max(0, getInt(index)), 255)
}

fun JSONObject.hasNonNullValueKeys(vararg keys: String): Boolean {
    // An empty key list gives false, and a key that is present but holds JSON null fails the
    // check.
    return keys.isNotEmpty() && keys.all { has(it) && !isNull(it) }
}

fun JsonElement?.isReferrerEmpty(): Boolean {
    val referrerInfo = this ?: return true
    val effectiveSize = when (referrerInfo) {
        is JsonArray -> return referrerInfo.isEmpty
        is JsonObject -> referrerInfo.entrySet().size.orZero()
        is JsonPrimitive -> return referrerInfo.toString().isBlank()
        else -> return true
    }
    return effectiveSize == 0
}

fun String?.getStringValue(key: String?, default: String?): String? {
    if (this == null || isBlank()) return default
    try {
        val json = JSONObject(this)
        // A present key is read with optString, and a missing one gives default; malformed text is
        // logged and also gives default.
        return if (json.has(key)) json.optString(key) else default
    } catch (e: JSONException) {
        FLog.e("Json", "getStringValue exception, ${e.message}")
    }
    return default
}

fun String?.getIntValue(key: String?, default: Int): Int {
    if (this == null || isBlank()) return default
    try {
        val json = JSONObject(this)
        return if (json.has(key)) json.optInt(key) else default
    } catch (e: JSONException) {
        FLog.e("Json", "getIntValue exception, ${e.message}")
    }
    return default
}

fun String?.parseToIntArray(): IntArray {
    if (this == null) return intArrayOf(0)
    try {
        val json = JSONArray(this)
        if (json.length() > 0) {
            val intArray = IntArray(json.length())
            for (index in 0 until json.length()) {
                intArray[index] = json.getInt(index)
            }
            return intArray
        }
    } catch (e: JSONException) {
        FLog.e("Json", "parseToIntArray $this exception", e)
    }
    // Null input, an empty array, a non-integer element or malformed text all end here with the
    // single element 0, while "[1,2]" gives [1, 2].
    return intArrayOf(0)
}
