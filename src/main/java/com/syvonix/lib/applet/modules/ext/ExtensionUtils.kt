package com.syvonix.lib.applet.modules.ext

import com.google.gson.JsonElement
import org.json.JSONObject

/**
 * Checks of the parameters an API or a launch hands on, in the static form the callers use.
 */
object ExtensionUtils {

    /** No parameter at all, or JSON's null. */
    @JvmStatic
    fun isNull(param: Any?): Boolean = param == null || param == JSONObject.NULL

    /** No parameter object, or one without a single key. */
    @JvmStatic
    fun isNullOrEmpty(param: JSONObject?): Boolean = param == null || param.length() == 0

    /** No element, or an empty one (an object or array without entries, a blank primitive). */
    @JvmStatic
    fun isNullOrEmpty(element: JsonElement?): Boolean = element.isReferrerEmpty()

    /** A parameter object an API cannot work from: none, or an empty one. */
    @JvmStatic
    fun isInvalidParam(param: JSONObject?): Boolean = isNullOrEmpty(param)
}
