package com.syvonix.lib.applet.model

/**
 * What the page sends to insert, update or remove the bar shown above the keyboard for an input.
 */
data class KeyboardAccessoryParams(
    val id: String? = null,
    val inputId: Long = 0,
    val hide: Boolean = false,
    val style: KeyboardAccessoryStyle? = null
)

data class KeyboardAccessoryStyle(
    val height: Number? = null,
    val backgroundColor: String? = null
)
