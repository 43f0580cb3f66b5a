package com.syvonix.lib.applet.model

import android.view.View

/**
 * A page's WebRTC video as the WebRTC engine answers it: the element's params and the view the
 * engine renders it on.
 */
class WebRTCVideo(val params: Params, val surfaceView: View) {

    /** The element's id and, when the page gives one, where it sits (dp, in the page). */
    class Params(val id: String = "", val position: Position? = null)

    class Position(val width: Double = 0.0, val height: Double = 0.0, val left: Double = 0.0, val top: Double = 0.0)
}
