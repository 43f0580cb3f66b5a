package com.syvonix.lib.applet.rest.model

/** The custom entries of an applet's "more" menu, as the store sets them. */
data class MenuInfo(val list: List<MenuInfoItem?>?)

/** One menu entry: its id and name, and its icon for the light and the dark theme. */
data class MenuInfoItem(
    val id: String?,
    val name: String?,
    val image: String?,
    val darkImage: String?,
    val isBuiltin: Boolean?
)
