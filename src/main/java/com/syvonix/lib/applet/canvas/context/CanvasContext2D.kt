/*
 * Turns canvas calls, each sent as a name plus a JSONArray of arguments, into calls on a
 * CanvasContext. Every entry of CanvasActions is an ActionSource whose createParser returns an
 * ActionParser. Its parse reads the array into a ParseResult, and its execute applies that value
 * to the context. Parsers and executors are small nested objects or top-level lambdas, paired by
 * the action() and binder() helpers or wrapped by LazyActionFactory. A call that yields an empty
 * ParseResult carries no value for its executor.
 */
package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.util.Base64
import com.syvonix.lib.applet.canvas.font.PaintStyle
import com.syvonix.lib.applet.canvas.gradient.LinearGradientShader
import com.syvonix.lib.applet.canvas.gradient.RadialGradientShader
import com.syvonix.lib.applet.canvas.font.WebPaint
import com.syvonix.lib.applet.canvas.font.WebPaint.LineDash
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D.CanvasPoint
import com.syvonix.lib.applet.canvas.image.PixelBuffer
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import org.json.JSONArray

class CanvasContext2D {
    /**
     * Wraps FileResolver.resolveFile as a Callable so the lookup can be handed to an executor;
     * call returns whatever the resolver returns, including null.
     */
    private class FileResolveTask(private val resolver: FileResolver, private val file: File) : Callable<File> {
        override fun call(): File? = resolver.resolveFile(file)
    }

    /**
     * Takes a Unit parameter so its execute reference fits binder's (CanvasContext, Unit) -> Unit
     * shape; CanvasActions binds it to "closePath".
     */
    object ClosePathAction {
        fun execute(context2D: CanvasContext, params: Unit) {
            context2D.closePath()
        }
    }

    /**
     * Calls fill on the context and is bound to "fill" in CanvasActions; the top-level val of the
     * same name is a different member.
     */
    object RestoreAction {
        fun execute(context2D: CanvasContext, params: Unit) {
            context2D.fill()
        }
    }

    /**
     * A null image skips the call entirely; otherwise the source rectangle (sx, sy, sWidth,
     * sHeight) precedes the destination rectangle (dx, dy, dWidth, dHeight).
     */
    object DrawImageAction {
        fun execute(context2D: CanvasContext, t: DrawImageParams) {
            t.image?.let {
                context2D.drawImage(it, t.sx, t.sy, t.sWidth, t.sHeight, t.dx, t.dy, t.dWidth, t.dHeight)
            }
        }
    }

    /**
     * LazyActionFactory invokes this on each createParser, so every "putImageData" call gets its
     * own DrawImageParser.
     */
    object DrawImageParserFactory : () -> ActionParser<PutImageParams> {

        class DrawImageParser : ActionParser<PutImageParams> {

            /**
             * imgData with width, height and data is required, and the get* calls throw
             * JSONException when one is missing. The dirty fields are optional.
             */
            override fun parse(data: JSONArray): ParseResult<PutImageParams> {
                val obj = data.optJSONObject(0)
                val imgData = obj.getJSONObject("imgData")
                val width = imgData.getInt("width")
                val height = imgData.getInt("height")
                val base64 = imgData.getString("data")
                val x = orDefault(obj.getDouble("x"), 0.0).toFloat()
                val y = orDefault(obj.getDouble("y"), 0.0).toFloat()
                val dirtyX = obj.optInt("dirtyX", 0)
                val dirtyY = obj.optInt("dirtyY", 0)
                // With no dirty fields the dirty rectangle is the whole image: origin 0,0 and the
                // image's own width and height.
                val dirtyWidth = obj.optInt("dirtyWidth", width)
                val dirtyHeight = obj.optInt("dirtyHeight", height)
                // NO_WRAP matches a single-line string; Base64.decode throws
                // IllegalArgumentException on malformed input rather than returning empty.
                val bytes = Base64.decode(base64, Base64.NO_WRAP)
                // The pixel data must cover the whole ARGB_8888 bitmap (4 bytes per pixel).
                if (width <= 0 || height <= 0 || bytes.size.toLong() < width.toLong() * height.toLong() * 4L) {
                    // Example: a 2 x 3 image needs 24 bytes, so 20 decoded bytes return empty. The
                    // Long maths keeps 50000 x 50000 x 4 from wrapping around as an Int would.
                    return ParseResult.empty()
                }
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // copyPixelsFromBuffer needs a buffer at least as large as the bitmap, which the
                // check above guarantees; bytes are copied as they are, without any per-pixel
                // conversion.
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
                return ParseResult.success(
                    PutImageParams(
                        PixelBuffer(bitmap),
                        x,
                        y,
                        dirtyX,
                        dirtyY,
                        dirtyWidth,
                        dirtyHeight
                    )
                )
            }

            /**
             * x and y are truncated toward zero by toInt, so 10.9 becomes 10 and -0.5 becomes 0.
             */
            override fun execute(context2D: CanvasContext, params: PutImageParams) {
                context2D.putImageData(
                    params.pixelBuffer,
                    params.x.toInt(),
                    params.y.toInt(),
                    params.dirtyX,
                    params.dirtyY,
                    params.dirtyWidth,
                    params.dirtyHeight
                )
            }
        }

        override fun invoke(): ActionParser<PutImageParams> {
            return DrawImageParser()
        }
    }

    /**
     * Sets the fill style; CanvasActions binds it to "fillStyle".
     */
    object SetStyleAction {
        fun execute(context2D: CanvasContext, style: PaintStyle) {
            context2D.setFillStyle(style)
        }
    }

    /**
     * Passes the parsed style to setShadow; bound to "shadowColor".
     */
    object SetShadowStyleAction {
        fun execute(context2D: CanvasContext, style: PaintStyle) {
            context2D.setShadow(style)
        }
    }

    /**
     * Reads the current font and sets it back with only the text size changed, so other font
     * settings carry over; CanvasActions binds it to "fontSize".
     */
    object SetLineWidthAction {
        fun execute(context2D: CanvasContext, value: Float) {
            val font = context2D.getFont()
            context2D.setFont(font.withTextSize(value))
        }
    }

    /**
     * Replaces the whole font with the given WebPaint.Font.
     */
    object SetTransformAction {
        fun execute(context2D: CanvasContext, font: WebPaint.Font) {
            context2D.setFont(font)
        }
    }

    /**
     * Passes the value through unscaled, unlike AlphaParser, which divides by 255; bound to
     * "globalAlpha".
     */
    object SetGlobalAlphaAction {
        fun execute(context2D: CanvasContext, value: Float) {
            context2D.setGlobalAlpha(value)
        }
    }

    object SetTextBaselineAction {
        fun execute(context2D: CanvasContext, value: String) {
            context2D.setTextBaseline(value)
        }
    }

    object AlphaParserFactory : () -> ActionParser<Float> {
        class AlphaParser : ActionParser<Float> {
            override fun execute(context2D: CanvasContext, value: Float) {
                context2D.setGlobalAlpha(value)
            }

            // Scales an alpha value given in 0..255 down to 0..1.
            override fun parse(data: JSONArray): ParseResult<Float> {
                // Example: 255 gives 1.0 and 128 gives about 0.502. A missing element gives NaN,
                // because optDouble without a default returns NaN.
                return ParseResult.success(data.optDouble(0).toFloat() / 255)
            }
        }

        override fun invoke(): ActionParser<Float> {
            return AlphaParser()
        }
    }

    object SetTextAlignAction {
        fun execute(context2D: CanvasContext, value: String) {
            context2D.setTextAlign(value)
        }
    }

    object SetFontAction {
        fun execute(context2D: CanvasContext, value: String) {
            context2D.setFontShorthand(value)
        }
    }

    /**
     * A missing or non-numeric first element parses as 0, so this never yields an empty result.
     */
    internal class FloatParser {
        companion object {
            fun parseFloat(data: JSONArray): ParseResult<Float> {
                return ParseResult.success(data.optDouble(0, 0.0).toFloat())
            }
        }
    }

    internal object PointParser {
        fun parsePoint(data: JSONArray): ParseResult<CanvasPoint> {
            // Both coordinates are required; otherwise the result is empty.
            if (data.length() < 2) {
                return ParseResult.empty()
            }

            // Non-numeric entries fall back to 0 here, while a too-short array has already
            // returned empty.
            val x = data.optDouble(0, 0.0).toFloat()
            val y = data.optDouble(1, 0.0).toFloat()
            return ParseResult.success(CanvasPoint(x, y))
        }
    }

    object TextParser {
        /**
         * Reads text, x and y at indices 0, 1 and 2; the coordinates go through toPx, and a
         * missing coordinate starts as NaN from optDouble.
         */
        fun parseText(data: JSONArray): ParseResult<TextParams> {
            val text = data.optString(0).orEmpty()
            val left = data.optDouble(1).toFloat().toPx()
            val top = data.optDouble(2).toFloat().toPx()
            return ParseResult.success(TextParams(text, left, top))
        }
    }

    /**
     * Calls fillText; CanvasActions binds it to "fillText".
     */
    object StrokeTextAction {
        fun execute(context2D: CanvasContext, text: TextParams) {
            context2D.fillText(text.text, text.x, text.y)
        }
    }

    /**
     * Calls strokeText; CanvasActions binds it to "strokeText".
     */
    object FillTextAction {
        fun execute(context2D: CanvasContext, text: TextParams) {
            context2D.strokeText(text.text, text.x, text.y)
        }
    }

    /**
     * Calls clearRect with the rectangle's corner and size; bound to "clearRect".
     */
    object FillRectAction {
        fun execute(context2D: CanvasContext, rectF: RectF) {
            context2D.clearRect(rectF.left, rectF.top, rectF.width(), rectF.height())
        }
    }

    /**
     * Passes the rectangle's left, top, width and height to arcTo; CanvasActions binds it to
     * "quadraticCurveTo".
     */
    object StrokeRectAction {
        fun execute(context2D: CanvasContext, rectF: RectF) {
            context2D.arcTo(rectF.left, rectF.top, rectF.width(), rectF.height())
        }
    }

    /**
     * Calls fillRectangle with corner and size; bound to "fillRect".
     */
    object ClearRectAction {
        fun execute(context2D: CanvasContext, rectF: RectF) {
            context2D.fillRectangle(rectF.left, rectF.top, rectF.width(), rectF.height())
        }
    }

    object RectParser {
        // Input is x, y, width, height; RectF takes left, top, right, bottom.
        fun parseRect(data: JSONArray): ParseResult<RectF> {
            val x = data.optDouble(0, 0.0).toFloat()
            val y = data.optDouble(1, 0.0).toFloat()
            val width = data.optDouble(2, 0.0).toFloat()
            val height = data.optDouble(3, 0.0).toFloat()
            // Example: [10, 20, 30, 40] becomes RectF(10, 20, 40, 60), and width() and height()
            // give back 30 and 40. A negative width leaves right below left, since RectF does not
            // reorder its edges.
            return ParseResult.success(RectF(x, y, width + x, height + y))
        }
    }

    class FileResolver(private val path: String) {
        /**
         * Hands the stored path, the output file's parent directory and its name to
         * FileUtils.resolve; parent is null when the file has no directory part.
         */
        fun resolveFile(output: File): File? = FileUtils.resolve(path, output.parent, output.name)
    }

    /**
     * Adapts an untyped parser and executor to ActionParser<Any?>, building a fresh object on each
     * createParser. The unchecked cast at 253 relies on the parser and executor having been paired
     * for the same type, as action() does.
     */
    class ActionFactory(
        private val parser: (JSONArray) -> ParseResult<*>,
        private val executor: (CanvasContext, Any?) -> Any?
    ) : ActionSource {
        override fun createParser(): ActionParser<*> {
            return object : ActionParser<Any?> {
                override fun parse(data: JSONArray): ParseResult<Any?> {
                    return parser.invoke(data) as ParseResult<Any?>
                }

                override fun execute(context2D: CanvasContext, params: Any?) {
                    executor(context2D, params)
                }
            }
        }
    }

    /**
     * Delegates every createParser to the factory; the factories passed in this file each build a
     * new parser per call.
     */
    class LazyActionFactory(private val factory: () -> ActionParser<*>) : ActionSource {
        override fun createParser(): ActionParser<*> {
            return factory()
        }
    }

    /**
     * Serves calls that take no arguments: parse ignores the array and always succeeds with Unit,
     * so execute always runs.
     */
    class ActionBinder(private val action: (CanvasContext, Unit) -> Unit) : () -> ActionParser<Unit> {
        override fun invoke(): ActionParser<Unit> {
            return object : ActionParser<Unit> {
                override fun parse(data: JSONArray): ParseResult<Unit> {
                    return ParseResult.success(Unit)
                }

                override fun execute(context2D: CanvasContext, params: Unit) {
                    action(context2D, params)
                }

            }
        }
    }
}

/**
 * Shorthand for the argument array that the parsers below read.
 */
internal typealias Data = JSONArray

private typealias ContextStringSetterFn = CanvasContext.(String) -> Unit

/**
 * Calls setTextAlign with the given string.
 */
private val SecondStringSetter: ContextStringSetterFn = { setTextAlign(it) }

private typealias Context1FloatSetter = CanvasContext.(Float) -> Unit

/**
 * Sets the line width; CanvasActions binds it to "lineWidth".
 */
private val FloatSetter: Context1FloatSetter = { setLineWidth(it) }

/**
 * Calls setFontShorthand with the given string.
 */
private val ContextStringSetter: ContextStringSetterFn = { setFontShorthand(it) }

private typealias ArcActionFn = CanvasContext.(ArcParams) -> Unit

/**
 * Forwards the ellipse centre, both radii, rotation and direction to drawEllipse; bound to
 * "ellipse".
 */
private val ArcAction: ArcActionFn = {
    drawEllipse(it.x, it.y, it.radiusX, it.radiusY, it.rotation, it.anticlockwise)
}

/**
 * Calls save; bound to "save".
 */
private val BeginPathAction: EmptyActionWithoutParams = { _ -> save() }

/**
 * Calls beginPath; bound to "beginPath".
 */
private val FillAction: EmptyActionWithoutParams = { _ -> beginPath() }

/**
 * Calls restore; bound to "restore".
 */
private val StrokeAction: EmptyActionWithoutParams = { _ -> restore() }

/**
 * Calls stroke and is bound to "stroke". The map's unqualified RestoreAction and ClosePathAction
 * resolve to these top-level vals, not the nested objects of CanvasContext2D.
 */
private val RestoreAction: EmptyActionWithoutParams = { _ -> stroke() }

private typealias QuadraticActionFn = CanvasContext.(QuadParams) -> Unit

/**
 * Forwards centre, radius and start and end angles to drawArc; CanvasActions binds it, with
 * QuadraticParser, to "arc".
 */
private val QuadraticAction: QuadraticActionFn = {
    drawArc(it.x, it.y, it.radius, it.startAngle, it.endAngle)
}

private typealias CubicActionFn = CanvasContext.(CubicParams) -> Unit

/**
 * Passes the six matrix values to setTransformMatrix in the order m11, m12, m21, m22, dx, dy.
 */
private val CubicAction: CubicActionFn = {
    setTransformMatrix(it.m11, it.m12, it.m21, it.m22, it.dx, it.dy)
}

/**
 * Calls clip; bound to "clip".
 */
private val ClosePathAction: EmptyActionWithoutParams = { _ -> clip() }

private typealias MoveToActionFn = CanvasContext.(CanvasPoint) -> Unit

/**
 * Calls quadraticCurveTo with the point's x and y.
 */
private val MoveToAction: MoveToActionFn = { quadraticCurveTo(it.x, it.y) }

private typealias PointPairActionFn = CanvasContext.(CanvasPoint) -> Unit

/**
 * Calls lineTo; bound to "lineTo".
 */
private val PointPairAction: PointPairActionFn = { lineTo(it.x, it.y) }

private typealias RectDrawActionFn = CanvasContext.(RectFValue) -> Unit

/**
 * Draws a filled rectangle straight from x, y, width and height, with no RectF conversion.
 */
private val RectDrawAction: RectDrawActionFn = { fillRectangle(it.x, it.y, it.width, it.height) }

private typealias RectFDrawActionFn = CanvasContext.(RectF) -> Unit

/**
 * Converts the RectF back to corner and size for strokeRect; bound to "strokeRect".
 */
private val RectFDrawAction: RectFDrawActionFn = { strokeRect(it.left, it.top, it.width(), it.height()) }

private typealias MatrixActionFn = CanvasContext.(FloatArray) -> Unit

/**
 * Array indices 0 to 5 map in order onto setTransform's six arguments; bound to "setTransform".
 */
private val MatrixAction: MatrixActionFn = {
    setTransform(it[0], it[1], it[2], it[3], it[4], it[5])
}

/**
 * Passes the same six values to transform; bound to "transform".
 */
private val ConcatMatrixAction: MatrixActionFn = {
    transform(it[0], it[1], it[2], it[3], it[4], it[5])
}

/**
 * Calls setLineWidth2 with the value.
 */
private val RotateAction: Context1FloatSetter = {
    setLineWidth2(it)
}

private typealias ScaleActionFn = CanvasContext.(CanvasPoint) -> Unit

/**
 * Calls translate with the point as the offset; CanvasActions binds it to "translate".
 */
private val ScaleAction: ScaleActionFn = {
    translate(it.x, it.y)
}

private typealias ContextStateSetterFn = CanvasContext.(TransformState) -> Unit

/**
 * Applies font, global alpha, text alignment and shadow blur in that order from one
 * TransformState.
 */
private val ContextStateSetter: ContextStateSetterFn = {
    setFontShorthand(it.font)
    setGlobalAlpha(it.globalAlpha)
    setTextAlign(it.textAlign)
    setShadowBlur(it.shadowBlur)
}

/**
 * A receiver function type is interchangeable with (CanvasContext, Unit) -> Unit, which lets these
 * vals go straight into binder().
 */
private typealias EmptyActionWithoutParams = CanvasContext.(Unit) -> Unit

private typealias LineDashSetterFn = CanvasContext.(LineDash) -> Unit

/**
 * At least two intervals are needed. [5] only logs a warning and leaves the current dash
 * unchanged, while [5, 3] is applied.
 */
private val LineDashSetter: LineDashSetterFn = {
    if (it.getIntervals().size >= 2) {
        setLineDash(it)
    } else {
        FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
    }
}

private typealias StringParserFn = (Data) -> ParseResult<String>

/**
 * A missing first element reaches ParseResult.of as an empty string, because optString returns ""
 * for it.
 */
private val StringParser: StringParserFn = {
    ParseResult.of(it.optString(0))
}

private data class RectFValue(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)

private typealias RectParserFn = (Data) -> ParseResult<RectFValue>

/**
 * Keeps width and height as given, unlike CanvasContext2D.RectParser, which turns them into right
 * and bottom edges; "rect" uses this top-level one.
 */
private val RectParser: RectParserFn = {
    val x = it.optDouble(0, 0.0).toFloat()
    val y = it.optDouble(1, 0.0).toFloat()
    val width = it.optDouble(2, 0.0).toFloat()
    val height = it.optDouble(3, 0.0).toFloat()
    ParseResult.of(RectFValue(x, y, width, height))
}

private typealias MatrixParserFn = (Data) -> ParseResult<FloatArray>

/**
 * Missing entries default to the identity matrix [1, 0, 0, 1, 0, 0].
 */
private val MatrixParser: MatrixParserFn = {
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
        // Example: [0, 0, 0, 2, 5, 5] becomes [1, 0, 0, 2, 5, 5]; only the two diagonal entries
        // are checked.
        matrix[0] = 1F
    }
    if (matrix[3] == 0f) {
        matrix[3] = 1F
    }
    ParseResult.of(matrix)
}

private typealias IdentityMatrixParserFn = (Data) -> ParseResult<FloatArray>

/**
 * Same identity defaults as MatrixParser, but without the zero fallback, so an explicit 0 scale
 * passes through unchanged.
 */
private val IdentityMatrixParser: IdentityMatrixParserFn = {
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

private typealias ArcParserFn = (Data) -> ParseResult<ArcParams>

/**
 * Reads six entries: centre, two radii, rotation, and at index 5 a direction flag that defaults to
 * false (clockwise).
 */
private val ArcParser: ArcParserFn = {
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

private typealias QuadraticParserFn = (Data) -> ParseResult<QuadParams>

/**
 * Reads centre, radius and start and end angles, defaulting each to 0; CanvasActions pairs it with
 * QuadraticAction for "arc".
 */
private val QuadraticParser: QuadraticParserFn = {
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

private typealias CubicParserFn = (Data) -> ParseResult<CubicParams>

/**
 * Missing entries default to 0 rather than to identity values, so an empty array yields an
 * all-zero matrix.
 */
private val CubicParser: CubicParserFn = {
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

/**
 * Pairs a typed parser with a typed executor. The cast back to T holds as long as execute receives
 * the value its own parse produced.
 */
private fun <T> action(parser: (Data) -> ParseResult<T>, executor: (CanvasContext, T) -> Unit): ActionSource =
    CanvasContext2D.ActionFactory(parser) { context, params ->
        @Suppress("UNCHECKED_CAST")
        executor(context, params as T)
    }

/**
 * Goes through ActionBinder and LazyActionFactory so that each createParser yields a fresh
 * no-argument parser.
 */
private fun binder(executor: (CanvasContext, Unit) -> Unit): ActionSource =
    CanvasContext2D.LazyActionFactory(CanvasContext2D.ActionBinder(executor))

/**
 * Lets the nested FloatParser be passed wherever a (Data) -> ParseResult<Float> is expected.
 */
private val FloatArgParser: (Data) -> ParseResult<Float> = { CanvasContext2D.FloatParser.parseFloat(it) }

/**
 * A colour ("#ff0000", "rgba(...)", a name, or [r, g, b, a] from 0 to 255), a linear gradient
 * ["linear", [x0, y0, x1, y1], [[offset, colour], ...]] or a radial one ["radial", [x, y, r], stops].
 */
private val StyleParser: (Data) -> ParseResult<PaintStyle> = parser@{
    val first = it.opt(0)
    // Cases are tried in order, so an array of three or more entries is read as a colour before
    // any string checks.
    val style: PaintStyle = when {
        // Alpha defaults to 255: [255, 0, 0] is opaque red and [255, 0, 0, 128] is
        // half-transparent red.
        first is JSONArray && first.length() >= 3 -> PaintStyle.SolidColorStyle(
            android.graphics.Color.argb(first.optInt(3, 255), first.optInt(0), first.optInt(1), first.optInt(2))
        )
        first == "linear" || first == "radial" -> {
            // A gradient without its points array is empty rather than defaulting.
            val points = it.optJSONArray(1) ?: return@parser ParseResult.empty()
            // The radial shader takes x, y and r from the points and 0 for its last three
            // arguments; the linear one takes x0, y0, x1, y1.
            val gradient = if (first == "radial") RadialGradientShader(
                points.optDouble(0, 0.0).toFloat(), points.optDouble(1, 0.0).toFloat(),
                points.optDouble(2, 0.0).toFloat(), 0f, 0f, 0f
            ) else LinearGradientShader(
                points.optDouble(0, 0.0).toFloat(), points.optDouble(1, 0.0).toFloat(),
                points.optDouble(2, 0.0).toFloat(), points.optDouble(3, 0.0).toFloat()
            )
            // Missing stops give a gradient with no stops, and entries that are not arrays are
            // skipped.
            val stops = it.optJSONArray(2) ?: JSONArray()
            for (i in 0 until stops.length()) {
                val stop = stops.optJSONArray(i) ?: continue
                gradient.addStop(stop.optDouble(0, 0.0).toFloat(), ColorUtil.parseColor(stop.optString(1)))
            }
            PaintStyle.GradientStyle(gradient)
        }
        // Any other string goes to ColorUtil.parseColor; numbers, null and other types fall
        // through to empty.
        first is String -> PaintStyle.SolidColorStyle(ColorUtil.parseColor(first))
        else -> return@parser ParseResult.empty()
    }
    ParseResult.of(style)
}

private val LineDashParser: (Data) -> ParseResult<LineDash> = parser@{
    // The dash intervals must be an array at index 0, while the offset at index 1 defaults to 0:
    // [[5, 3], 2] gives intervals [5, 3] with offset 2.
    val intervals = it.optJSONArray(0) ?: return@parser ParseResult.empty()
    val values = FloatArray(intervals.length()) { i -> intervals.optDouble(i, 0.0).toFloat() }
    ParseResult.of(LineDash(values, it.optDouble(1, 0.0).toFloat()))
}

/**
 * [path, dx, dy], [path, dx, dy, dWidth, dHeight] or [path, sx, sy, sWidth, sHeight, dx, dy,
 * dWidth, dHeight]; the path names an image file. A missing file or another count is empty.
 */
private val DrawImageArgParser: (Data) -> ParseResult<DrawImageParams> = parser@{
    // An unreadable file returns empty first, so an empty argument array, whose path is "", never
    // reaches IntArray with size -1 below.
    val bitmap = BitmapFactory.decodeFile(it.optString(0)) ?: return@parser ParseResult.empty()
    // The numbers after the path are truncated to Int, so 10.7 becomes 10.
    val n = IntArray(it.length() - 1) { i -> it.optDouble(i + 1, 0.0).toInt() }
    val image = PixelBuffer(bitmap)
    val params = when (n.size) {
        // Example: [path, 10, 20] with a 100 x 50 image draws the whole image at 10, 20 with size
        // 100 x 50.
        2 -> DrawImageParams(image, 0, 0, bitmap.width, bitmap.height, n[0], n[1], bitmap.width, bitmap.height)
        // With four numbers the whole image is scaled into dx, dy, dWidth, dHeight.
        4 -> DrawImageParams(image, 0, 0, bitmap.width, bitmap.height, n[0], n[1], n[2], n[3])
        // With eight numbers, the first four pick the source rectangle and the last four the
        // destination.
        8 -> DrawImageParams(image, n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7])
        else -> return@parser ParseResult.empty()
    }
    ParseResult.of(params)
}

/**
 * The canvas calls a page may send, by name, each with its parser and action.
 */
internal val CanvasActions: Map<String, ActionSource> = mapOf(
    "beginPath" to binder(FillAction),
    "closePath" to binder(CanvasContext2D.ClosePathAction::execute),
    "fill" to binder(CanvasContext2D.RestoreAction::execute),
    "stroke" to binder(RestoreAction),
    "save" to binder(BeginPathAction),
    "restore" to binder(StrokeAction),
    "clip" to binder(ClosePathAction),
    "moveTo" to action(CanvasContext2D.PointParser::parsePoint, PointDrawAction),
    "lineTo" to action(CanvasContext2D.PointParser::parsePoint, PointPairAction),
    "translate" to action(CanvasContext2D.PointParser::parsePoint, ScaleAction),
    "rect" to action(RectParser) { context, r -> context.rect(r.x, r.y, r.width, r.height) },
    "fillRect" to action(CanvasContext2D.RectParser::parseRect, CanvasContext2D.ClearRectAction::execute),
    "strokeRect" to action(CanvasContext2D.RectParser::parseRect, RectFDrawAction),
    "clearRect" to action(CanvasContext2D.RectParser::parseRect, CanvasContext2D.FillRectAction::execute),
    "quadraticCurveTo" to action(CanvasContext2D.RectParser::parseRect, CanvasContext2D.StrokeRectAction::execute),
    "arc" to action(QuadraticParser, QuadraticAction),
    "ellipse" to action(ArcParser, ArcAction),
    "setTransform" to action(MatrixParser, MatrixAction),
    "transform" to action(IdentityMatrixParser, ConcatMatrixAction),
    "fillText" to action(CanvasContext2D.TextParser::parseText, CanvasContext2D.StrokeTextAction::execute),
    "strokeText" to action(CanvasContext2D.TextParser::parseText, CanvasContext2D.FillTextAction::execute),
    "putImageData" to CanvasContext2D.LazyActionFactory(CanvasContext2D.DrawImageParserFactory),
    "drawImage" to action(DrawImageArgParser, CanvasContext2D.DrawImageAction::execute),
    "fillStyle" to action(StyleParser, CanvasContext2D.SetStyleAction::execute),
    "strokeStyle" to action(StyleParser) { context, style -> (context as WebCanvasContext2D).setStrokeStyle(style) },
    "shadowColor" to action(StyleParser, CanvasContext2D.SetShadowStyleAction::execute),
    "lineWidth" to action(FloatArgParser, FloatSetter),
    "fontSize" to action(FloatArgParser, CanvasContext2D.SetLineWidthAction::execute),
    "font" to action(StringParser, CanvasContext2D.SetFontAction::execute),
    "textAlign" to action(StringParser, CanvasContext2D.SetTextAlignAction::execute),
    "textBaseline" to action(StringParser, CanvasContext2D.SetTextBaselineAction::execute),
    "globalAlpha" to action(FloatArgParser, CanvasContext2D.SetGlobalAlphaAction::execute),
    "setGlobalAlpha" to CanvasContext2D.LazyActionFactory(CanvasContext2D.AlphaParserFactory),
    "setLineDash" to action(LineDashParser, LineDashSetter),
    "lineCap" to action(StringParser) { context, cap -> context.setLineCap(cap) },
    "lineJoin" to action(StringParser) { context, join -> context.setLineJoin(join) },
    "miterLimit" to action(FloatArgParser) { context, limit -> context.setMiterLimit(limit) },
    "shadowBlur" to action(FloatArgParser) { context, blur -> context.setShadowBlur(blur) },
    "shadowOffsetX" to action(FloatArgParser) { context, x -> context.setShadowOffsetX(x) },
    "shadowOffsetY" to action(FloatArgParser) { context, y -> context.setShadowOffsetY(y) }
)
