package com.syvonix.lib.applet.model

import com.google.gson.annotations.SerializedName

/**
 * What the page sends to place or update a native view: its id, type, place (style, in dp), whether
 * it is drawn in the page's layer, and the component's own params.
 */
class ShowNativeViewParams(
    val nativeViewId: String = "",
    val type: String? = null,
    val style: Style? = null,
    @SerializedName(value = "isSameLayer", alternate = ["sameLayer"])
    var isSameLayer: Boolean = false,
    val params: Map<String, Any>? = null
) {
    class Style(
        val width: Float? = null,
        val height: Float? = null,
        val left: Float? = null,
        val top: Float? = null
    )
}
