/*
 * Sets up EGL on the default display. init picks an RGBA8888 GLES 2 config, optionally one marked
 * recordable for encoder input surfaces, and creates a context that may share objects with another
 * context. Window surfaces are then made from the same config, made current with this context,
 * swapped and given presentation times, and release tears down context and display. Every setup
 * step throws on failure.
 */
package com.syvonix.lib.applet.camera.gles

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL display and a GLES 2 context, optionally sharing textures with another context.
 * Flag [FLAG_RECORDABLE] asks for a config that a video encoder's surface accepts.
 */
class EglCore(sharedContext: EGLContext?, flags: Int) {

    companion object {
        const val FLAG_RECORDABLE = 1
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }

    var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private set
    var context: EGLContext = EGL14.EGL_NO_CONTEXT
        private set
    private var config: EGLConfig? = null

    init {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("no EGL display")
        }
        val version = IntArray(2)
        // Fills version[0] and version[1] with the major and minor EGL version.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw RuntimeException("eglInitialize failed")
        }
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT
        )
        // Adds the recordable attribute with value 1 only when the flag bit is set.
        if (flags and FLAG_RECORDABLE != 0) {
            attributes += listOf(EGL_RECORDABLE_ANDROID, 1)
        }
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one matching config; a zero count means none matched.
        if (!EGL14.eglChooseConfig(display, attributes.toIntArray(), 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw RuntimeException("no EGL config")
        }
        config = configs[0]
        // With a shared context, textures made in either context can be used in both; the
        // attribute list asks for client version 2.
        context = EGL14.eglCreateContext(
            display, config, sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw RuntimeException("eglCreateContext failed: ${EGL14.eglGetError()}")
        }
    }

    fun createWindowSurface(surface: Surface): EGLSurface {
        // Uses the config picked in init, so the surface and the context match.
        val eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("eglCreateWindowSurface failed: ${EGL14.eglGetError()}")
        }
        return eglSurface
    }

    fun makeCurrent(eglSurface: EGLSurface) {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw RuntimeException("eglMakeCurrent failed: ${EGL14.eglGetError()}")
        }
    }

    fun swapBuffers(eglSurface: EGLSurface): Boolean = EGL14.eglSwapBuffers(display, eglSurface)

    /**
     * Sets the time in nanoseconds that the next swapped frame carries, e.g. into an encoder's
     * output.
     */
    fun setPresentationTime(eglSurface: EGLSurface, nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs)
    }

    fun releaseSurface(eglSurface: EGLSurface) {
        EGL14.eglDestroySurface(display, eglSurface)
    }

    fun release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context before destroying it; afterwards the display is reset, so a
            // second release does nothing to EGL.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        config = null
    }
}
