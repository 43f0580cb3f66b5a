package com.syvonix.lib.applet.sdk.component

/** What the host app hears from an applet shown as a component inside its own view. */
interface ComponentCallback {

    /** The component's first page has loaded. */
    fun onContentLoaded()

    /** The component asks for a new size, in pixels. */
    fun onContentSizeChanged(width: Int, height: Int)

    /** The component's page failed: its error code and message (or the error page's HTML). */
    fun onError(errCode: Int, errMsg: String)
}
