package com.syvonix.lib.applet.interfaces.handler

import com.syvonix.lib.applet.interfaces.api.ApiHandler

/** An async-only ApiHandler that takes its params' text as it comes. */
abstract class StringApiHandler : ApiHandler {

    override fun handleSync(event: String, params: String): String? = null
}
