package com.syvonix.lib.applet.model

/**
 * One API call from the applet: the API's name, its JSON arguments as sent, and the id of the
 * bridge callback that takes the answer (none for a sync call).
 */
class Event @JvmOverloads constructor(
    name: String?,
    val params: String?,
    val callbackId: String? = null
) {
    val name: String = name ?: ""
}
