package com.syvonix.lib.applet.jsbridge

import com.syvonix.lib.applet.interfaces.ICallback

/**
 * The applet's side of the service events that its states and APIs hand on: an API event to run
 * (navigation and the like, answered through the callback) and the end of the app's init.
 */
interface JsEventListener {

    fun dispatch(event: String?, params: String?, callback: ICallback)

    fun onAppInitialized()
}
