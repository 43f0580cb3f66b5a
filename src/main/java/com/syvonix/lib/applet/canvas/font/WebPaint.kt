/*
 * Declares the paint-state setters of a canvas-style drawing surface. It also holds two value
 * types passed through them: LineDash for dash intervals and phase, and Font for a typeface with a
 * pixel text size, which FontDelegate.createFont builds. Both value types compare by content, so
 * two instances built from the same data are equal.
 */
package com.syvonix.lib.applet.canvas.font

import android.graphics.Typeface

interface WebPaint {

    class LineDash(private val intervals: FloatArray, private val phase: Float) {
        fun getIntervals(): FloatArray {
            return intervals
        }

        fun getPhase(): Float {
            return phase
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as LineDash

            // Arrays are compared element by element, not by identity. getIntervals hands out the
            // stored array itself, so a caller that changes it also changes this dash's equality
            // and hash.
            if (!intervals.contentEquals(other.intervals)) return false
            if (phase != other.phase) return false

            return true
        }

        override fun hashCode(): Int {
            var result = intervals.contentHashCode()
            result = 31 * result + phase.hashCode()
            return result
        }

        override fun toString(): String {
            return "LineDash(intervals=${intervals.contentToString()}, phase=$phase)"
        }

    }

    class Font(private val typeface: Typeface, private val textSize: Float) {

        fun getTextSize(): Float {
            return textSize
        }

        fun getTypeface(): Typeface {
            return typeface
        }

        /**
         * Returns a new Font sharing the same typeface; the receiver is left unchanged.
         */
        fun withTextSize(size: Float): Font {
            return Font(typeface, size)
        }

        override fun equals(other: Any?): Boolean {
            return if (this === other) {
                true
            } else if (other is Font) {
                // compareTo follows Float.compare, so a NaN size equals NaN and 0f differs from
                // -0f, which agrees with the Float.hashCode used in hashCode.
                typeface == other.typeface &&
                        textSize.compareTo(other.textSize) == 0
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            var result = typeface.hashCode()
            result = 31 * result + textSize.hashCode()
            return result
        }

        override fun toString(): String {
            return "Font(typeface=$typeface, textSize=$textSize)"
        }
    }


    fun setLineDash(dash: LineDash?)

    /**
     * Takes the font as shorthand text, while setFont takes an already built Font.
     */
    fun setFontShorthand(shorthand: String)

    fun setFont(font: Font)

    fun getFont(): Font

    fun setTextAlign(align: String)

    fun setTextBaseline(baseline: String)

    fun setFillStyle(style: PaintStyle)

    fun setFillColor(color: Int)

    fun setGlobalAlpha(alpha: Float)

    fun setMiterLimit(miterLimit: Float)

    fun setLineJoin(join: String)

    fun setLineCap(cap: String)

    fun setLineWidth(lineWidth: Float)

    fun setShadowOffsetX(shadowOffsetX: Float)

    fun setShadowOffsetY(shadowOffsetY: Float)

    fun setShadowBlur(shadowBlur: Float)

    fun setShadow(shadowStyle: PaintStyle)
}
