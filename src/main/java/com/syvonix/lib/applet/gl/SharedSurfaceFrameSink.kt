/*
 * Mirrors frames from an ExternalTextureRenderer onto a second Surface, using its own thread and
 * an EGL context shared with the source. startSharing creates that thread and posts setup. Once
 * setup registers the sink as a listener and stores glSurface, each incoming frame is posted to
 * the sink's thread and drawn there. release unregisters the sink, clears glSurface so queued
 * draws are skipped, and quits the thread, whose run then frees the GL objects.
 */
package com.syvonix.lib.applet.gl

import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.syvonix.lib.applet.camera.gles.EglCore
import com.syvonix.lib.applet.camera.gles.ShaderProgram
import com.syvonix.lib.applet.camera.gles.WindowSurface
import com.syvonix.lib.applet.utils.Size2

/**
 * Draws the frames of an [ExternalTextureRenderer] onto another [Surface]
 * through an EGL context shared with it.
 */
internal class SharedSurfaceFrameSink(private val surface: Surface) : ExternalTextureRenderer.FrameListener  {

    private var frameRenderer: EglCore? = null
    private var windowSurface: WindowSurface? = null
    private var glThread: HandlerThread? = null
    private var glHandler: Handler? = null
    private var renderer: AspectFitRenderer? = null
    private var glSurface: ExternalTextureRenderer? = null


    fun isReady(): Boolean {
        return glSurface != null
    }

    /**
     * Starts the thread that draws the frames of [glSurface]; returns the [Handler] of that thread.
     */
    fun startSharing(glSurface: ExternalTextureRenderer, targetSize: Size2? = null): Handler {

        glThread = object : HandlerThread("SharedSurfaceThread") {
            override fun run() {
                super.run()

                renderer?.release(true)
                renderer = null
                windowSurface?.release()
                windowSurface = null
                frameRenderer?.release()
                frameRenderer = null
            }
        }
        glThread!!.start()

        glHandler = Handler(glThread!!.looper)
        glHandler!!.post {
            // If the surface is not valid, nothing is set up and glSurface stays null, so isReady
            // stays false and no frame is drawn.
            if (surface.isValid) {
                frameRenderer = EglCore(glSurface.getEglContext(), 1)
                windowSurface = WindowSurface(frameRenderer!!, surface, false)
                windowSurface?.makeCurrent()

                renderer = AspectFitRenderer("share", ShaderProgram(ShaderProgram.Type.TEXTURE_EXT))

                glSurface.getSourceSize().apply {
                    renderer?.setSourceSize(width, height)
                }
                (targetSize ?: glSurface.getTargetSize()).apply {
                    renderer?.setTargetSize(width, height)
                }


                // Start listen [SurfaceTexture]
                glSurface.addFrameListener(this@SharedSurfaceFrameSink)

                // Assigned last, so isReady turns true only once the EGL objects and renderer
                // exist.
                this@SharedSurfaceFrameSink.glSurface = glSurface
            }
        }
        return glHandler!!
    }

    override fun onFrameAvailable2(textureId: Int, frameMatrix: FloatArray, ts:Long) {
        if (!isReady()) return
        // Don't blocking.
        val matrix = frameMatrix.copyOf()
        glHandler?.post {
            if (!isReady()) return@post
            windowSurface?.setPresentationTime(ts)
            // The texture id comes from the source context but can be drawn here because the
            // contexts are shared.
            renderer?.draw(textureId, matrix)
            windowSurface?.swapBuffers()
        }
    }

    fun release() {
        glSurface?.removeFrameListener(this)
        glSurface = null


        glThread?.quit()
        glThread = null
        glHandler = null
    }

    companion object
}
