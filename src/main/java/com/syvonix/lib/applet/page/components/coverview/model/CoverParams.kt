package com.syvonix.lib.applet.page.components.coverview.model

/**
 * What the page asks of a cover view or cover image (insert/update): its id, where it sits (dp,
 * relative to the page web view or its parent cover), its style, a label's text or an image's url.
 * An update carries only what changes: update() takes its non-null parts.
 */
data class CoverParams(
    var viewId: Int? = null,
    var position: Position? = null,
    var style: Style? = null,
    var label: Label? = null,
    var url: String? = null,
    var zIndex: Int? = null,
    var inKeyboardAccessory: Boolean? = null,
    var inScrollCoverView: Boolean? = null
) {

    fun update(other: CoverParams) {
        if (other === this) return
        other.viewId?.let { viewId = it }
        other.position?.let { position = it }
        other.style?.let { style = it }
        other.label?.let { label = it }
        other.url?.let { url = it }
        other.zIndex?.let { zIndex = it }
        other.inKeyboardAccessory?.let { inKeyboardAccessory = it }
        other.inScrollCoverView?.let { inScrollCoverView = it }
    }
}

data class Position(
    val left: Double? = null,
    val top: Double? = null,
    val width: Double? = null,
    val height: Double? = null,
    val offsetLeft: Double? = null,
    val offsetTop: Double? = null
)

/** padding is top, right, bottom, left. */
data class Style(
    val bgColor: String = "#00000000",
    val borderColor: String? = null,
    val borderWidth: Float? = null,
    val borderRadius: Float? = null,
    val padding: List<Double>? = null,
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val rotate: Float? = null,
    val opacity: Float? = null
)

data class Label(
    val content: String? = null,
    val color: String? = null,
    val fontSize: Float? = null,
    val fontWeight: String? = null,
    val textAlign: String? = null,
    val lineHeight: Double? = null,
    val letterSpacing: Float? = null,
    val lineBreak: String? = null,
    val whiteSpace: String? = null
)
