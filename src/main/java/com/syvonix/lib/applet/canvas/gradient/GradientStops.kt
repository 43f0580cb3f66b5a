/*
 * Collects gradient color stops in the order they are added and hands them out as two parallel
 * arrays, colors and offsets at matching indexes. A subclass's createShader builds an Android
 * Shader from them.
 */
package com.syvonix.lib.applet.canvas.gradient

import android.graphics.Shader
import java.util.UUID

abstract class GradientStops {

    /**
     * Random for each instance, so no two gradients share an id.
     */
    private val id: String = UUID.randomUUID().toString()

    class ColorStop(private val offset: Float, private val color: Int) {
        fun getColor(): Int {
            return color
        }

        fun getOffset(): Float {
            return offset
        }
    }

    private val stops = ArrayList<ColorStop>()

    fun getColors(): IntArray {
        val size = stops.size
        val colors = IntArray(size)
        for (i in 0 until size) {
            colors[i] = stops[i].getColor()
        }
        return colors
    }

    fun getOffsets(): FloatArray {
        val size = stops.size
        val offsets = FloatArray(size)
        for (i in 0 until size) {
            offsets[i] = stops[i].getOffset()
        }
        return offsets
    }

    /**
     * Stops are appended as given, without sorting by offset or removing duplicates.
     */
    fun addStop(offset: Float, color: Int) {
        stops.add(ColorStop(offset, color))
    }

    abstract fun createShader(): Shader

    companion object {

        /**
         * Placeholder gradient whose createShader always throws.
         */
        private val INVALID = object : GradientStops() {
            override fun createShader(): Shader {
                throw IllegalArgumentException("DO NOT USE THIS, REPLACE THIS WITH OTHER CanvasGradient")
            }
        }

    }
}
