/*
 * Computes a centred viewport that scales the source frame to cover the target surface, and
 * applies it before the base Renderer draws. Either setter refreshes the viewport. It keeps its
 * last value until both sizes are non-empty, and while it is still empty, draw leaves the GL
 * viewport alone.
 */
package com.syvonix.lib.applet.gl

import android.graphics.Rect
import android.opengl.GLES20
import com.syvonix.lib.applet.size.MutableSize
import com.syvonix.lib.applet.camera.gles.Renderer
import com.syvonix.lib.applet.camera.gles.ShaderProgram
import kotlin.math.max

/**
 * Automatic adjustment of aspect ratio display window
 */
internal class AspectFitRenderer(name: String, program: ShaderProgram) : Renderer(program) {

    private val sourceSize: MutableSize = MutableSize(0, 0)
    private val targetSize: MutableSize = MutableSize(0, 0)


    private val viewport: Rect = Rect()

    private fun updateViewport() {
        if (!sourceSize.isEmpty() && !targetSize.isEmpty()) {
            // The larger ratio wins, so the frame covers the target and is cropped on one axis.
            // For example, source 640x480 into 1080x1920 gives scale max(1.6875, 4.0)=4.0, a
            // 2560x1920 rect with left=-740 and top=0.
            val scale = max(targetSize.getWidth().toFloat() / sourceSize.getWidth(),
                targetSize.getHeight().toFloat() / sourceSize.getHeight())
            val srcW = (sourceSize.getWidth() * scale).toInt()
            val srcH = (sourceSize.getHeight() * scale).toInt()
            val dstW = srcW
            val dstH = srcH
            val left = (targetSize.getWidth() - dstW) / 2
            val top = (targetSize.getHeight() - dstH) / 2
            val right = left + dstW
            val bottom = top + dstH
            viewport.set(left, top, right, bottom)


        }
    }

    fun setSourceSize(width: Int, height: Int) {
        sourceSize.setWidth(width)
        sourceSize.setHeight(height)
        updateViewport()
    }

    /**
     * Returns the live size object, not a copy; changing it does not update the viewport.
     */
    fun getSourceSize(): MutableSize {
        return sourceSize
    }


    fun getTargetSize(): MutableSize {
        return targetSize
    }

    fun setTargetSize(width: Int, height: Int) {
        targetSize.setWidth(width)
        targetSize.setHeight(height)
        updateViewport()
    }

    override fun draw(textureId: Int, transformMatrix: FloatArray?) {
        if (!viewport.isEmpty) {
            GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height())
        }
        super.draw(textureId, transformMatrix)
    }

    companion object
}
