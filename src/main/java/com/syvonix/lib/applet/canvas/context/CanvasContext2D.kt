package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Base64
import com.syvonix.lib.applet.canvas.font.PaintStyle
import com.syvonix.lib.applet.canvas.font.WebPaint
import com.syvonix.lib.applet.canvas.image.PixelBuffer
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import org.json.JSONArray

class CanvasContext2D {
    /**
     * Wraps file resolution as a Callable so it can be submitted to an executor; the result is
     * null whenever the resolver returns null.
     */
    private class FileResolveTask(private val resolver: FileResolver, private val file: File) : Callable<File> {
        override fun call(): File? = resolver.resolveFile(file)
    }

    object ClosePathAction {
        fun execute(context2D: CanvasContext, params: Unit) {
            context2D.closePath()
        }
    }

    object RestoreAction {
        fun execute(context2D: CanvasContext, params: Unit) {
            context2D.fill()
        }
    }

    object DrawImageAction {
        fun execute(context2D: CanvasContext, t: DrawImageParams) {
            // A null image skips drawing without any error.
            t.image?.let {
                context2D.drawImage(it, t.sx, t.sy, t.sWidth, t.sHeight, t.dx, t.dy, t.dWidth, t.dHeight)
            }
        }
    }

    object DrawImageParserFactory : () -> ActionParser<PutImageParams> {

        class DrawImageParser : ActionParser<PutImageParams> {

            override fun parse(data: JSONArray): ParseResult<PutImageParams> {
                val obj = data.optJSONObject(0)
                // Missing imgData, width, height, data, x or y throws JSONException here; only the
                // dirty fields are optional.
                val imgData = obj.getJSONObject("imgData")
                val width = imgData.getInt("width")
                val height = imgData.getInt("height")
                val base64 = imgData.getString("data")
                val x = orDefault(obj.getDouble("x"), 0.0).toFloat()
                val y = orDefault(obj.getDouble("y"), 0.0).toFloat()
                val dirtyX = obj.optInt("dirtyX", 0)
                val dirtyY = obj.optInt("dirtyY", 0)
                // Without dirty fields the dirty region is the whole image, e.g. a 100x50 image
                // gives 0, 0, 100, 50.
                val dirtyWidth = obj.optInt("dirtyWidth", width)
                val dirtyHeight = obj.optInt("dirtyHeight", height)
                // NO_WRAP only affects encoding, so decoding still accepts line breaks; malformed
                // Base64 throws IllegalArgumentException instead of returning empty.
                val bytes = Base64.decode(base64, Base64.NO_WRAP)
                // The pixel data must cover the whole ARGB_8888 bitmap (4 bytes per pixel).
                if (width <= 0 || height <= 0 || bytes.size.toLong() < width.toLong() * height.toLong() * 4L) {
                    return ParseResult.empty()
                }
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // copyPixelsFromBuffer reads from the buffer's start in row order, so a 10x10
                // image uses the first 400 bytes and ignores any extra bytes.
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

    object SetStyleAction {
        fun execute(context2D: CanvasContext, style: PaintStyle) {
            context2D.setStyle(style)
        }
    }

    object SetShadowStyleAction {
        fun execute(context2D: CanvasContext, style: PaintStyle) {
            context2D.setShadow(style)
        }
    }

    object SetLineWidthAction {
        fun execute(context2D: CanvasContext, value: Float) {
            val font = context2D.getFont()
            context2D.setFont(font.withTextSize(value))
        }
    }

    object SetTransformAction {
        fun execute(context2D: CanvasContext, font: WebPaint.Font) {
            context2D.setFont(font)
        }
    }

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
                context2D.setFillAlpha(value)
            }

            // Scales an alpha value given in 0..255 down to 0..1.
            override fun parse(data: JSONArray): ParseResult<Float> {
                // A missing or non-numeric first element gives NaN, which stays NaN after scaling;
                // 128 becomes about 0.502.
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

    private class FloatParser {
        companion object {
            fun parseFloat(data: JSONArray): ParseResult<Float> {
                // A missing or non-numeric first element gives 0.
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

            // Past the length check, a non-numeric entry still silently becomes 0.
            val x = data.optDouble(0, 0.0).toFloat()
            val y = data.optDouble(1, 0.0).toFloat()
            return ParseResult.success(CanvasPoint(x, y))
        }
    }

    object TextParser {
        fun parseText(data: JSONArray): ParseResult<TextParams> {
            val text = data.optString(0).orEmpty()
            // optDouble yields NaN for a missing or non-numeric entry, and that NaN is what goes
            // into toPx.
            val left = data.optDouble(1).toFloat().toPx()
            val top = data.optDouble(2).toFloat().toPx()
            return ParseResult.success(TextParams(text, left, top))
        }
    }

    object StrokeTextAction {
        fun execute(context2D: CanvasContext, text: TextParams) {
            context2D.fillText(text.text, text.x, text.y)
        }
    }

    object FillTextAction {
        fun execute(context2D: CanvasContext, text: TextParams) {
            context2D.strokeText(text.text, text.x, text.y)
        }
    }

    object FillRectAction {
        fun execute(context2D: CanvasContext, rectF: RectF) {
            context2D.clearRect(rectF.left, rectF.top, rectF.width(), rectF.height())
        }
    }

    object StrokeRectAction {
        fun execute(context2D: CanvasContext, rectF: RectF) {
            context2D.arcTo(rectF.left, rectF.top, rectF.width(), rectF.height())
        }
    }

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
            // For example, [10, 20, 30, 40] gives RectF(10, 20, 40, 60); missing entries count as
            // 0.
            return ParseResult.success(RectF(x, y, width + x, height + y))
        }
    }

    class FileResolver(private val path: String) {
        fun resolveFile(output: File): File? = FileUtils().resolve(path, output.parent, output.name)
    }

    /**
     * Adapts a plain parse function and execute function into an ActionSource; each createParser
     * call builds a new parser around the same pair.
     */
    class ActionFactory(
        private val parser: (JSONArray) -> ParseResult<*>,
        private val executor: (CanvasContext, Any?) -> Any?
    ) : ActionSource {
        override fun createParser(): ActionParser<*> {
            return object : ActionParser<Any?> {
                override fun parse(data: JSONArray): ParseResult<Any?> {
                    // This cast is unchecked, so the value a parser lambda returns must be of the
                    // type its executor expects, or the executor fails at run time.
                    return parser.invoke(data) as ParseResult<Any?>
                }

                override fun execute(context2D: CanvasContext, params: Any?) {
                    executor(context2D, params)
                }
            }
        }
    }

    /**
     * Every createParser call invokes the factory again, so each caller gets its own parser
     * instance.
     */
    class LazyActionFactory(private val factory: () -> ActionParser<*>) : ActionSource {
        override fun createParser(): ActionParser<*> {
            return factory()
        }
    }

    /**
     * For actions without arguments: parse ignores its input and always succeeds with Unit.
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
