package com.syvonix.lib.applet.camera

/**
 * A camera surface that also names the camera showing on it.
 */
interface CameraSurfaceProvider : CameraSurface {
    fun getCameraId(): String
}
