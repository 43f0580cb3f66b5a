package com.syvonix.lib.applet.rest.model

/** One named value sent along with an applet request (the user, the store address ...). */
data class AppletInfoReqExt(val key: String, val value: String)
