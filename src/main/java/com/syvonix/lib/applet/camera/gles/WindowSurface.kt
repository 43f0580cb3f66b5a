/*
 * Wraps one EGL window surface of an EglCore on an Android Surface, forwarding make-current, swap
 * and presentation-time calls; release destroys the EGL surface and, when asked to, the Surface
 * too.
 */
package com.syvonix.lib.applet.camera.gles

import android.opengl.EGL14
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL window surface of an [EglCore] on an Android [Surface] (a view's or an encoder's).
 */
class WindowSurface(private val eglCore: EglCore, private var surface: Surface?, private val releaseSurface: Boolean) {

    /**
     * The Surface must be non-null at construction; a null one throws here.
     */
    private var eglSurface: EGLSurface = eglCore.createWindowSurface(surface!!)

    fun makeCurrent() {
        eglCore.makeCurrent(eglSurface)
    }

    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    fun setPresentationTime(nsecs: Long) {
        eglCore.setPresentationTime(eglSurface, nsecs)
    }

    fun release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface)
            eglSurface = EGL14.EGL_NO_SURFACE
        }
        if (releaseSurface) {
            surface?.release()
        }
        surface = null
    }
}
