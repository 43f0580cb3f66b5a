/*
 * Extends Path so that it remembers the end point of the last moveTo, lineTo, quadTo or cubicTo.
 * addCorner needs that point as the start of a rounded corner, which it computes with a reused
 * CornerArc. The class also adds rectangles whose winding direction alternates, restarting from
 * clockwise after close or reset.
 */
package com.syvonix.lib.applet.canvas.geometry

import android.graphics.Path
import android.graphics.PointF

class ArcPath : Path() {

    private val corner = CornerArc()
    /**
     * Only the overridden methods update this point; other Path calls, such as relative moves,
     * leave it unchanged.
     */
    private val lastPoint = PointF()

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }

    // 从上一个点经过拐角点画出圆角，参数全为0时直接连到原点
    fun addCorner(cornerX: Float, cornerY: Float, endX: Float, endY: Float, cornerRadius: Float) {
        if (cornerX == 0f && cornerY == 0f && endX == 0f && endY == 0f && cornerRadius == 0f) {
            lineTo(0f, 0f)
        } else {
            corner.computeCorner(lastPoint.x, lastPoint.y, cornerX, cornerY, endX, endY, cornerRadius)
            // This lineTo leaves lastPoint at the start tangent. arcTo is not overridden, so
            // lastPoint is set to the arc end after the arc.
            lineTo(corner.startTangent.x, corner.startTangent.y)
            arcTo(corner.oval, corner.startAngle, corner.sweepAngle, false)
            // Recomputes the arc's end point on the oval: with center (2,2), radius 2 and an end
            // angle of 270 degrees it gives (2,0), the end tangent point.
            val endAngle = Math.toRadians((corner.startAngle + corner.sweepAngle).toDouble())
            lastPoint.set(
                    corner.oval.centerX() + corner.oval.width() / 2f * Math.cos(endAngle).toFloat(),
                    corner.oval.centerY() + corner.oval.height() / 2f * Math.sin(endAngle).toFloat()
            )
        }
    }

    private var directionIndex = 0

    override fun close() {
        super.close()
        directionIndex = 0
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    // 交替使用顺时针和逆时针方向添加矩形
    fun addAlternatingRect(x: Float, y: Float, width: Float, height: Float) {
        // Under Path's default non-zero winding fill, a rectangle drawn in the opposite direction
        // to one around it cuts a hole instead of filling.
        addRect(
                x, y, x + width, y + height, DIRECTIONS[directionIndex]
        )
        directionIndex = (directionIndex + 1) % DIRECTIONS.size
    }

    companion object {
        private val DIRECTIONS = arrayOf(Direction.CW, Direction.CCW)
    }

}
