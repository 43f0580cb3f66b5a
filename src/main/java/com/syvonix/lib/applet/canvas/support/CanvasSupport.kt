package com.syvonix.lib.applet.canvas.support

import android.app.Activity
import com.syvonix.lib.applet.service.j2v8.J2V8Support

/**
 * Whether the new canvas (drawn through the J2V8 runtime) can be offered to the applet in this
 * activity: only where the J2V8 library is there to run it.
 */
class CanvasSupport private constructor(private val activity: Activity) {

    fun isSupported(): Boolean = J2V8Support.isLibraryReady(activity)

    companion object {
        @JvmStatic
        fun forActivity(activity: Activity): CanvasSupport = CanvasSupport(activity)
    }
}
