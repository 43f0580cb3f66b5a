/*
 * Turns an external OES texture into a SurfaceTexture and draws its frames to the window on the GL
 * thread of the EglThread base, then hands each frame to listeners. Setup of the renderer, texture
 * and SurfaceTexture is posted after the base start2, so getSurfaceTexture returns null until that
 * task has run. Each frame callback posts drawFrame back to the GL thread, where updateTexImage
 * must happen. Teardown runs in onGlStart after the looper stops.
 */
package com.syvonix.lib.applet.gl

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import com.syvonix.lib.applet.camera.gles.ShaderProgram
import com.syvonix.lib.applet.utils.Size2
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Draws the frames of a [SurfaceTexture] bound to an external texture onto the EGL window surface
 * and passes each frame on to the registered [FrameListener]s.
 */

internal class ExternalTextureRenderer(surface: Surface) : EglThread(surface) {

    private var renderer: AspectFitRenderer? = null
    private var surfaceTexture: SurfaceTexture? = null

    private var textureId = -1
    private val transformMatrix = FloatArray(16)

    interface FrameListener {
        fun onFrameAvailable2(textureId: Int, transformMatrix: FloatArray, ts:Long)
    }

    /**
     * Copy-on-write lets listeners be added or removed from other threads while drawFrame
     * iterates.
     */
    private val frameListeners = CopyOnWriteArrayList<FrameListener>()

    override fun start2() {
        super.start2()

        runOnGlThread {
            renderer = AspectFitRenderer("preview", ShaderProgram(ShaderProgram.Type.TEXTURE_EXT))

            textureId = renderer!!.createTexture()
            surfaceTexture = SurfaceTexture(textureId)

            surfaceTexture?.setOnFrameAvailableListener(object : SurfaceTexture.OnFrameAvailableListener {
                override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
                    if (!isRunning()) return
                    // Drawing goes through runOnGlThread, so it runs on the GL thread and only
                    // while running.
                    runOnGlThread { drawFrame() }
                }
            })
        }
    }

    override fun onGlStart() {
        // Runs on the GL thread after the looper has quit but before releaseEgl, so the context is
        // still current when the texture is deleted.
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        surfaceTexture?.release()
        surfaceTexture = null

        renderer?.release(true)
        renderer = null
    }

    override fun stop() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        frameListeners.clear()
        super.stop()
    }

    fun getSourceSize(): Size2 {
        return renderer?.getSourceSize()?.toSize() ?: Size2(0, 0)
    }

    fun getTargetSize(): Size2 {
        return renderer?.getTargetSize()?.toSize() ?: Size2(0, 0)
    }

    fun getSurfaceTexture(): SurfaceTexture? {
        return surfaceTexture
    }

    fun setTargetSize(width: Int, height: Int) {
        renderer?.setTargetSize(width, height)
    }

    fun setSourceSize(width: Int, height: Int) {
        renderer?.setSourceSize(width, height)
    }

    fun removeFrameListener(callback: FrameListener) {
        frameListeners.remove(callback)
    }

    fun addFrameListener(callback: FrameListener) {
        if (frameListeners.contains(callback)){
            return
        }
        frameListeners.add(callback)
    }

    private fun drawFrame() {
        if (!isRunning()) return
        surfaceTexture?.updateTexImage()
        surfaceTexture?.getTransformMatrix(transformMatrix)


        renderer?.draw(textureId, transformMatrix)

        swapBuffers()

        if (frameListeners.isNotEmpty()) {
            frameListeners.forEach {
                // All listeners receive the same transformMatrix array, which the next frame
                // overwrites; a listener that keeps it past the call must copy it.
                it.onFrameAvailable2(textureId, transformMatrix, surfaceTexture!!.timestamp)
            }
        }
    }

    companion object
}
