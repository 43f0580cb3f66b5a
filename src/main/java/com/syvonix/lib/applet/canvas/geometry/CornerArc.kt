/*
 * Computes the circular arc of a given radius that rounds off the corner between a line coming
 * from a start point and a line leaving toward an end point. computeCorner writes its results into
 * oval, startTangent, startAngle and sweepAngle, which ArcPath reads right after the call. Every
 * field is reused scratch state that the next call overwrites.
 */
package com.syvonix.lib.applet.canvas.geometry

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tan

class CornerArc {

    private val startPoint: PointF = PointF()
    private val cornerPoint: PointF = PointF()
    private val endPoint: PointF = PointF()
    private val startLine: VectorF2D = VectorF2D()
    private val endLine: VectorF2D = VectorF2D()

    private val center: PointF = PointF()
    private val bisector: VectorF2D = VectorF2D()
    private val centerToStart: VectorF2D = VectorF2D()
    private val centerToEnd: VectorF2D = VectorF2D()
    /**
     * Reference direction for startAngle, measured in Path's degrees where y grows downward.
     */
    private val xAxis = VectorF2D(1f, 0f)
    val oval: RectF = RectF()
    val startTangent: PointF = PointF()
    private val endTangent: PointF = PointF()
    var startAngle: Float = 0F
        private set
    var sweepAngle: Float = 0F
        private set

    /**
     *  根据三个点和半径计算拐角处的圆弧
     *  @param startX 上一个点的坐标
     *  @param startY 上一个点的坐标
     *  @param cornerX 当前点的坐标
     *  @param cornerY 当前点的坐标
     *  @param endX 下一个点的坐标
     *  @param endY 下一个点的坐标
     *  @param radius 半径
     */
    fun computeCorner(startX: Float, startY: Float, cornerX: Float, cornerY: Float, endX: Float, endY: Float, radius: Float) {
        startPoint.set(startX, startY)
        cornerPoint.set(cornerX, cornerY)
        endPoint.set(endX, endY)

        // 当前点到上一个点的向量
        startLine.setFromPoints(cornerPoint, startPoint)
        // 当前点到下一个点的向量
        endLine.setFromPoints(cornerPoint, endPoint)

        // 上个点的线段和下个点的线段的夹角
        val angleRadians = startLine.angleRadians(endLine)
        // 根据三角函数求出圆心到当前点的距离
        val cornerRadius = radius / sin(angleRadians / 2).toFloat()
        // 求两个线段的角平分线，圆心在这条线上
        startLine.addTo(endLine, bisector)
        // 根据角平分线求出圆的中心点
        center.set(
                cornerPoint.x + bisector.getNormalized().getX() * cornerRadius,
                cornerPoint.y + bisector.getNormalized().getY() * cornerRadius
        )
        // The oval is the bounding square of the fitted circle, the form that arcTo takes.
        oval.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius)

        // 求圆和两个线段的切点
        // 同样根据三角函数求出当前点到切点的距离
        val centerRadius = radius / tan(angleRadians / 2).toFloat()
        // 沿当前点到上一个点的方向求出具体的切点
        startTangent.set(cornerPoint.x + startLine.getNormalized().getX() * centerRadius, cornerPoint.y + startLine.getNormalized().getY() * centerRadius)
        // 沿当前点到下一个点的方向求出具体的切点
        endTangent.set(cornerPoint.x + endLine.getNormalized().getX() * centerRadius, cornerPoint.y + endLine.getNormalized().getY() * centerRadius)

        // 圆心到一个切点的向量
        centerToStart.setFromPoints(center, startTangent)
        // 圆心到另一个切点的向量
        centerToEnd.setFromPoints(center, endTangent)

        // 计算两个切点之间分别和圆心的向量叉乘，对应在圆的位置不同象限
        // 叉乘的目的是获取圆绘制的方向 这里计算出来的sweepAngle的符号决定了绘制的方向
        val z = centerToStart.cross(centerToEnd)[2]
        // Keeps only the sign of z, giving 1 or -1, so the sweep runs from the start tangent
        // toward the end tangent.
        val ratio = z / abs(z)
        // Example: start (0,10), corner (0,0), end (10,0) and radius 2 give a 90 degree angle,
        // center (2,2), tangents (0,2) and (2,0), and z = 4. So sweepAngle is 90 and startAngle is
        // 180.
        sweepAngle = centerToStart.angleDegrees(centerToEnd) * ratio
        // 获取起始点的角度
        startAngle = if (centerToStart.getY() < 0) -centerToStart.angleDegrees(xAxis) else centerToStart.angleDegrees(xAxis)
    }
}
