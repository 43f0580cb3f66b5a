package com.syvonix.lib.applet.camera

import android.view.Surface
import com.syvonix.lib.applet.utils.Size2

/**
 * Where a camera shows its preview: the surface and its size in pixels.
 */
interface CameraSurface {
    fun getSize(): Size2

    fun getSurface(): Surface
}
