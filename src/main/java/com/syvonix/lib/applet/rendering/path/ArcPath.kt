/*
 * Extends Path so that it tracks the endpoint of the last drawn segment, which the nested
 * ArcBuilder reads to round off a corner. addRoundedArc treats that endpoint, (x1, y1) and (x2,
 * y2) as two edges meeting at (x1, y1). It finds the circle of the given radius that touches both
 * edges, draws a line to the first touch point and then an arc to the second. close and reset
 * restart the rectangle direction cycle at clockwise.
 */
package com.syvonix.lib.applet.rendering.path

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.geometry.VectorF2D
import kotlin.math.sin
import kotlin.math.tan

class ArcPath : Path() {
    private var directionIndex = 0
    /**
     * The overridden moveTo, lineTo, quadTo and cubicTo update this; arcTo is not overridden, so
     * addRoundedArc records the arc end itself.
     */
    private val lastPoint = PointF()
    private val arcBuilder = ArcBuilder(this)

    override fun close() {
        super.close()
        directionIndex = 0
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    fun addRoundedArc(
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        radius: Float
    ) {
        arcBuilder.build(x1, y1, x2, y2, radius)
        // This lineTo also moves lastPoint to the first tangent point, which is harmless because
        // build has already read the start.
        lineTo(arcBuilder.tangentStart.x, arcBuilder.tangentStart.y)
        arcTo(
            arcBuilder.bounds, arcBuilder.startAngle, arcBuilder.sweepAngle,
            false
        )
        // Without this, a following addRoundedArc would start from the first tangent point instead
        // of the arc's end.
        lastPoint.set(arcBuilder.tangentEnd)
    }

    // Alternates the winding direction on each added rectangle
    fun addRectCycled(rectF: RectF) {
        addRect(rectF, directions[directionIndex])
        directionIndex = (directionIndex + 1) % directions.size
    }

    class ArcBuilder(private val path: ArcPath) {
        var startAngle: Float = 0F
            private set
        var sweepAngle: Float = 0F
            private set
        val tangentStart: PointF = PointF()
        val tangentEnd: PointF = PointF()
        val bounds = RectF()
        private val startPoint = PointF()
        private val corner = PointF()
        private val nextCorner = PointF()
        private val center = PointF()
        private val toStart = VectorF2D()
        private val toNext = VectorF2D()
        private val bisector = VectorF2D()
        private val centerOffset = VectorF2D()
        private val tangentStartOffset = VectorF2D()
        private val tangentEndOffset = VectorF2D()
        private val angle = VectorF2D()
        private val delta = VectorF2D()

        /**
         * Not reentrant: every call overwrites the shared result fields that addRoundedArc reads
         * right afterwards.
         */
        fun build(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
            startPoint.set(path.lastPoint.x, path.lastPoint.y)
            corner.set(x1, y1)
            nextCorner.set(x2, y2)
            toStart.setFromPoints(corner, startPoint)
            toNext.setFromPoints(corner, nextCorner)
            // The two edge vectors, both taken from the corner, are combined in bisector, the
            // direction along which the center is pushed.
            toStart.addTo(toNext, bisector)
            // For a 90 degree corner the half angle is 45 degrees, so sin ≈ 0.707 and tan = 1. The
            // center lies about 1.414 × radius along the bisector, and each tangent point lies one
            // radius along its edge.
            val halfAngleRad = toStart.angleRadians(toNext) / 2
            val sin = sin(halfAngleRad)
            val tan = tan(halfAngleRad)
            val offsetToCenter = radius / sin
            val offsetToTangent = radius / tan
            centerOffset.set(bisector.normalized.x * offsetToCenter, bisector.normalized.y * offsetToCenter)
            center.set(corner.x + centerOffset.x, corner.y + centerOffset.y)
            tangentStartOffset.set(toStart.normalized.x * offsetToTangent, toStart.normalized.y * offsetToTangent)
            tangentStart.set(corner.x + tangentStartOffset.x, corner.y + tangentStartOffset.y)
            tangentEndOffset.set(toNext.normalized.x * offsetToTangent, toNext.normalized.y * offsetToTangent)
            tangentEnd.set(corner.x + tangentEndOffset.x, corner.y + tangentEndOffset.y)
            val start = computeAngle(tangentStart, center, radius)
            var sweep = computeAngle(tangentEnd, center, radius) - start
            // Keep the sweep within (-180, 180)
            if (sweep < -180f) {
                sweep += 360f
            } else if (sweep > 180f) {
                sweep -= 360f
            } else if (sweep == 180f) {
                // An exact half turn is collapsed to 0 rather than kept.
                sweep = 0F
            }
            sweepAngle = sweep
            // arcTo takes the circle as its bounding square.
            bounds.set(
                center.x - radius,
                center.y - radius,
                center.x + radius,
                center.y + radius
            )
            startAngle = start
        }

        // Signed angle in degrees of the point p around o, measured from the positive x axis
        fun computeAngle(p: PointF, o: PointF, radius: Float): Float {
            // Only the direction of this reference matters, not its length.
            angle.set(radius, 0F)
            delta.setFromPoints(o, p)
            val degrees = angle.angleDegrees(delta)
            val dx = delta.x
            val dy = delta.y
            // The angle between the vectors carries no sign, so dy supplies it. With y pointing
            // down, (0, -5) gives -90, straight up, matching arcTo's clockwise-positive angles.
            // When dy is 0, dx picks 0 or 180.
            return when {
                dy < 0 -> -degrees
                dy > 0 -> degrees
                dx > 0 -> 0F
                dx < 0 -> 180F
                else -> 0F
            }
        }
    }

    companion object {
        private val directions = arrayOf(Path.Direction.CW, Path.Direction.CCW)
    }
}
