/*
 * Runs an EGL context and window surface on a dedicated HandlerThread and lets callers queue GL
 * work onto it. start2 starts the thread, sets up EGL there and blocks until that is done.
 * runOnGlThread then posts tasks that run only while running is true. stop quits the looper, after
 * which the thread calls onGlStart as a teardown hook and then destroys the EGL objects, all on
 * the GL thread.
 */
package com.syvonix.lib.applet.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import java.util.concurrent.CountDownLatch

/**
* openGL thread
*/
internal open class EglThread(private val source: Surface,
                              private val sharedContext: EGLContext? = null) {
    /**
     * run is overridden so that code placed after the looper ends still executes on this thread,
     * which owns the EGL context.
     */
    private val glThread by lazy {
        object : HandlerThread("GL-${this@EglThread.hashCode()}") {
            override fun run() {
                super.run()
                onGlStart()
                releaseEgl()
            }
        }
    }

    /**
     * Created lazily on first use; the looper exists only after glThread has started, which start2
     * does before touching this.
     */
    private val glHandler by lazy { Handler(glThread.looper) }

    private var eglSurface: EGLSurface? = null
    private val display by lazy { EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY) }
    @Volatile
    private var eglContext: EGLContext? = null

    private val renderEvent = Runnable {
        ready = false

        EGL14.eglSwapBuffers(display, eglSurface)
    }

    @Volatile
    private var ready = false

    @Volatile
    private var running = false

    private fun setupEgl() {

        val major = IntArray(2)
        // The one array receives the major version at index 0 and the minor version at index 1.
        EGL14.eglInitialize(display, major, 0, major, 1)

        val configAttributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0, // spare slot, ignored after the first EGL_NONE
                EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val configNums = IntArray(1)
        // Only the first matching RGBA8888, ES 2 config is kept.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, configs.size, configNums, 0)

        val egConfig = configs[0]


        val surfaceAttributes = intArrayOf(EGL14.EGL_NONE)
        eglSurface = EGL14.eglCreateWindowSurface(display, egConfig, source, surfaceAttributes, 0)

        val attributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // Sharing sharedContext lets textures created in that context be used in this one.
        eglContext = EGL14.eglCreateContext(display, egConfig, sharedContext ?: EGL14.EGL_NO_CONTEXT, attributes, 0)

        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
    }

    private fun releaseEgl() {
        EGL14.eglDestroySurface(display, eglSurface)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, eglContext)
        EGL14.eglTerminate(display)
    }


    open fun onGlStart() {
    }

    open fun stop() {
        // quit makes the looper discard tasks still queued. Tasks that do run re-check running
        // before executing.
        glThread.quit()
        running = false
    }

    fun isRunning(): Boolean {
        return running
    }

    fun swapBuffers() {
        // eglSwapBuffers must come from the thread where this context is current.
        if (Looper.myLooper() != glThread.looper) {
            throw IllegalStateException("Must call in Thread ${glThread.name}")
        }
        if (running) {
            EGL14.eglSwapBuffers(display, eglSurface)
        }
    }

    /**
     * setupEgl is posted first, so it runs before any task posted later through runOnGlThread;
     * start2 returns once it has run, so the context can be read right after.
     */
    open fun start2() {
        glThread.start()
        val eglReady = CountDownLatch(1)
        glHandler.post {
            try {
                setupEgl()
            } finally {
                eglReady.countDown()
            }
        }
        // Blocks the caller until setupEgl has run, whether or not it threw.
        eglReady.await()
        running = true
    }

    fun getEglContext(): EGLContext? {
        return eglContext;
    }

    fun runOnGlThread(task: (EglThread) -> Unit) {
        if (running) {
            glHandler.post {
                if (isRunning()) {
                    task(this)
                }
            }
        }
    }

    companion object
}
