package com.syvonix.lib.applet.canvas.context

import android.graphics.RectF
import com.syvonix.lib.applet.canvas.paint.style.PaintStyle.LineDash
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray

/**
 * Arguments arrive positionally in a JSONArray, so each parser reads fixed indices and never
 * checks the length.
 */
internal typealias Data = JSONArray

private typealias ContextStringSetter = CanvasContext.(String) -> Unit

private val SecondStringSetter: ContextStringSetter = { setTextAlign(it) }

private typealias Context1FloatSetter = CanvasContext.(Float) -> Unit

private val FloatSetter: Context1FloatSetter = { setLineWidth(it) }

private val ContextStringSetter: ContextStringSetter = { setFontShorthand(it) }

private typealias ArcAction = CanvasContext.(ArcParams) -> Unit

private val ArcAction: ArcAction = {
    drawEllipse(it.x, it.y, it.radiusX, it.radiusY, it.rotation, it.anticlockwise)
}

private val BeginPathAction: EmptyActionWithoutParams = { _ -> save() }

private val FillAction: EmptyActionWithoutParams = { _ -> beginPath() }

private val StrokeAction: EmptyActionWithoutParams = { _ -> restore() }

private val RestoreAction: EmptyActionWithoutParams = { _ -> stroke() }

private typealias QuadraticAction = CanvasContext.(QuadParams) -> Unit

private val QuadraticAction: QuadraticAction = {
    drawArc(it.x, it.y, it.radius, it.startAngle, it.endAngle)
}

private typealias CubicAction = CanvasContext.(CubicParams) -> Unit

private val CubicAction: CubicAction = {
    setTransformMatrix(it.m11, it.m12, it.m21, it.m22, it.dx, it.dy)
}

private val ClosePathAction: EmptyActionWithoutParams = { _ -> clip() }

private typealias MoveToAction = CanvasContext.(CanvasPoint) -> Unit

private val MoveToAction: MoveToAction = { quadraticCurveTo(it.x, it.y) }

private typealias PointPairAction = CanvasContext.(CanvasPoint) -> Unit

private val PointPairAction: PointPairAction = { lineTo(it.x, it.y) }

private typealias RectDrawAction = CanvasContext.(RectFValue) -> Unit

private val RectDrawAction: RectDrawAction = { fillRect(it.x, it.y, it.width, it.height) }

private typealias RectFDrawAction = CanvasContext.(RectF) -> Unit

/**
 * RectF.width() and height() are right - left and bottom - top, so an unsorted rect passes
 * negative sizes.
 */
private val RectFDrawAction: RectFDrawAction = { strokeRect(it.left, it.top, it.width(), it.height()) }

private typealias MatrixAction = CanvasContext.(FloatArray) -> Unit

private val MatrixAction: MatrixAction = {
    setTransform(it[0], it[1], it[2], it[3], it[4], it[5])
}

private val ConcatMatrixAction: MatrixAction = {
    transform(it[0], it[1], it[2], it[3], it[4], it[5])
}

private val RotateAction: Context1FloatSetter = {
    setLineWidth2(it)
}

private typealias ScaleAction = CanvasContext.(CanvasPoint) -> Unit

/**
 * Mutates the CanvasPoint it receives, so the caller sees the replaced values afterwards.
 */
private val ScaleAction: ScaleAction = {
    // a zero factor falls back to 1
    if (it.x == 0f) {
        it.x = 1f
    }
    if (it.y == 0f) {
        it.y = 1f
    }
    translate(it.x, it.y)
}

private typealias ContextStateSetter = CanvasContext.(TransformState) -> Unit

/**
 * Only these four fields are applied, in this order, and other TransformState fields are ignored
 * here.
 */
private val ContextStateSetter: ContextStateSetter = {
    setFontShorthand(it.font)
    setGlobalAlpha(it.globalAlpha)
    setTextAlign(it.textAlign)
    setShadowBlur(it.shadowBlur)
}

/**
 * Parameterless actions take Unit so they share the receiver-plus-argument shape of the other
 * actions.
 */
private typealias EmptyActionWithoutParams = CanvasContext.(Unit) -> Unit

private typealias LineDashSetter = CanvasContext.(LineDash) -> Unit

private val LineDashSetter: LineDashSetter = {
    if (it.intervals.size >= 2) {
        setLineDash(it)
    } else {
        FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
    }
}

private typealias StringParser = (Data) -> ParseResult<String>

private val StringParser: StringParser = {
    ParseResult.of(it.optString(0))
}

private data class RectFValue(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)

private typealias RectParser = (Data) -> ParseResult<RectFValue>

/**
 * A missing or non-numeric coordinate or size becomes 0, so an empty array draws a zero-size rect
 * at the origin.
 */
private val RectParser: RectParser = {
    val x = it.optDouble(0, 0.0).toFloat()
    val y = it.optDouble(1, 0.0).toFloat()
    val width = it.optDouble(2, 0.0).toFloat()
    val height = it.optDouble(3, 0.0).toFloat()
    ParseResult.of(RectFValue(x, y, width, height))
}

private typealias MatrixParser = (Data) -> ParseResult<FloatArray>

/**
 * Missing or non-numeric entries fall back to the identity matrix (1, 0, 0, 1, 0, 0).
 */
private val MatrixParser: MatrixParser = {
    val matrix = FloatArray(6).also { m ->
        m[0] = it.optDouble(0, 1.0).toFloat()
        m[1] = it.optDouble(1, 0.0).toFloat()
        m[2] = it.optDouble(2, 0.0).toFloat()
        m[3] = it.optDouble(3, 1.0).toFloat()
        m[4] = it.optDouble(4, 0.0).toFloat()
        m[5] = it.optDouble(5, 0.0).toFloat()
    }
    // a zero scale factor falls back to 1
    if (matrix[0] == 0f) {
        matrix[0] = 1F
    }
    if (matrix[3] == 0f) {
        matrix[3] = 1F
    }
    ParseResult.of(matrix)
}

private typealias IdentityMatrixParser = (Data) -> ParseResult<FloatArray>

/**
 * Same defaults as MatrixParser, but a zero scale is kept and passed on as given.
 */
private val IdentityMatrixParser: IdentityMatrixParser = {
    val matrix = FloatArray(6).also { m ->
        m[0] = it.optDouble(0, 1.0).toFloat()
        m[1] = it.optDouble(1, 0.0).toFloat()
        m[2] = it.optDouble(2, 0.0).toFloat()
        m[3] = it.optDouble(3, 1.0).toFloat()
        m[4] = it.optDouble(4, 0.0).toFloat()
        m[5] = it.optDouble(5, 0.0).toFloat()
    }
    ParseResult.of(matrix)
}

private data class ArcParams(
    val x: Float,
    val y: Float,
    val radiusX: Float,
    val radiusY: Float,
    val rotation: Float,
    val anticlockwise: Boolean,
)

private typealias ArcParser = (Data) -> ParseResult<ArcParams>

private val ArcParser: ArcParser = {
    ParseResult.of(
        ArcParams(
            x = it.optDouble(0, 0.0).toFloat(),
            y = it.optDouble(1, 0.0).toFloat(),
            radiusX = it.optDouble(2, 0.0).toFloat(),
            radiusY = it.optDouble(3, 0.0).toFloat(),
            rotation = it.optDouble(4, 0.0).toFloat(),
            anticlockwise = it.optBoolean(5, false)
        )
    )
}

private data class QuadParams(
    val x: Float,
    val y: Float,
    val radius: Float,
    val startAngle: Float,
    val endAngle: Float
)

private typealias QuadraticParser = (Data) -> ParseResult<QuadParams>

private val QuadraticParser: QuadraticParser = {
    ParseResult.of(
        QuadParams(
            x = it.optDouble(0, 0.0).toFloat(),
            y = it.optDouble(1, 0.0).toFloat(),
            radius = it.optDouble(2, 0.0).toFloat(),
            startAngle = it.optDouble(3, 0.0).toFloat(),
            endAngle = it.optDouble(4, 0.0).toFloat()
        )
    )
}

private data class CubicParams(
    val m11: Float,
    val m12: Float,
    val m21: Float,
    val m22: Float,
    val dx: Float,
    val dy: Float
)

private typealias CubicParser = (Data) -> ParseResult<CubicParams>

/**
 * Every entry defaults to 0, so an empty array yields an all-zero matrix rather than the identity.
 */
private val CubicParser: CubicParser = {
    ParseResult.of(
        CubicParams(
            m11 = it.optDouble(0, 0.0).toFloat(),
            m12 = it.optDouble(1, 0.0).toFloat(),
            m21 = it.optDouble(2, 0.0).toFloat(),
            m22 = it.optDouble(3, 0.0).toFloat(),
            dx = it.optDouble(4, 0.0).toFloat(),
            dy = it.optDouble(5, 0.0).toFloat()
        )
    )
}
