/*
 * Holds what a page sends to show or update a native input or textarea: each kind keyed by
 * inputId, with an EditorStyle giving its place, font size and colour. Every field is nullable or
 * has a default, so a field the page leaves out stays null or takes that default.
 */
package com.syvonix.lib.applet.model

/**
 * Where and how a native input or textarea sits over the page, in the page's dp.
 */
data class EditorStyle(
    val left: Float? = null,
    val top: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
    val fontSize: Float? = null,
    val color: String? = null
)

/**
 * Unlike ShowTextAreaParams, this one carries password; both take holdKeyboard, defaulting to
 * false.
 */
data class ShowInputParams(
    val inputId: Long? = null,
    val defaultValue: String? = null,
    val placeholder: String? = null,
    val maxLength: Int? = null,
    val password: Boolean = false,
    val holdKeyboard: Boolean = false,
    val style: EditorStyle? = null
)

data class ShowTextAreaParams(
    val inputId: Long? = null,
    val defaultValue: String? = null,
    val placeholder: String? = null,
    val maxLength: Int? = null,
    val holdKeyboard: Boolean = false,
    val style: EditorStyle? = null
)

data class UpdateInputParams(
    val inputId: Long? = null,
    val value: String? = null,
    val placeholder: String? = null,
    val style: EditorStyle? = null
)

data class UpdateTextAreaParams(
    val inputId: Long? = null,
    val value: String? = null,
    val placeholder: String? = null,
    val style: EditorStyle? = null
)
