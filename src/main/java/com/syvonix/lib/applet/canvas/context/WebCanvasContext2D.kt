package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Base64
import com.syvonix.lib.applet.canvas.BitmapCanvas
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.font.FontDelegate
import com.syvonix.lib.applet.canvas.font.PaintStyle
import com.syvonix.lib.applet.canvas.font.TextMetrics
import com.syvonix.lib.applet.canvas.font.WebPaint
import com.syvonix.lib.applet.canvas.geometry.ArcPath
import com.syvonix.lib.applet.canvas.image.ImageSource
import com.syvonix.lib.applet.canvas.image.PixelBuffer
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * The 2D context of a canvas host: runs the calls the page sends (see [executeJson]) on the host's
 * Android canvas. Coordinates are logical; the host's canvas is already scaled by its density.
 * Calls that arrive before the host is ready are kept and run by [flush].
 */
open class WebCanvasContext2D(private val host: CanvasHost) : CanvasContext {

    /**
     * A point of a call's arguments.
     */
    class CanvasPoint(var x: Float, var y: Float)

    private class State(
        val fillPaint: Paint,
        val strokePaint: Paint,
        val font: WebPaint.Font,
        val textBaseline: String,
        val globalAlpha: Float,
        val fillStyle: PaintStyle,
        val strokeStyle: PaintStyle
    )

    companion object {
        private const val TAG = "WebCanvasContext2D"

        private val COMPOSITE_MODES = mapOf(
            "source-atop" to PorterDuff.Mode.SRC_ATOP, "source-in" to PorterDuff.Mode.SRC_IN,
            "source-out" to PorterDuff.Mode.SRC_OUT, "destination-over" to PorterDuff.Mode.DST_OVER,
            "destination-atop" to PorterDuff.Mode.DST_ATOP, "destination-in" to PorterDuff.Mode.DST_IN,
            "destination-out" to PorterDuff.Mode.DST_OUT, "lighter" to PorterDuff.Mode.ADD,
            "copy" to PorterDuff.Mode.SRC, "xor" to PorterDuff.Mode.XOR, "multiply" to PorterDuff.Mode.MULTIPLY,
            "screen" to PorterDuff.Mode.SCREEN, "overlay" to PorterDuff.Mode.OVERLAY,
            "darken" to PorterDuff.Mode.DARKEN, "lighten" to PorterDuff.Mode.LIGHTEN
        )
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var font: WebPaint.Font = WebPaint.Font(Typeface.DEFAULT, 10f)
    private var textBaseline = "alphabetic"
    private var globalAlpha = 1f
    private var fillStyle: PaintStyle = PaintStyle.SolidColorStyle(android.graphics.Color.BLACK)
    private var strokeStyle: PaintStyle = PaintStyle.SolidColorStyle(android.graphics.Color.BLACK)
    private var path: Path = ArcPath()
    private var lastX = 0f
    private var lastY = 0f
    private val states = ArrayDeque<State>()
    private val pending = ArrayList<JSONArray>()
    private var ready = true

    private val canvas: Canvas
        get() = host.androidCanvas

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    /**
     * Brings the paints to the canvas defaults: black fill and stroke, line width 1, 10px font.
     */
    fun setup() {
        states.clear()
        fillStyle = PaintStyle.SolidColorStyle(android.graphics.Color.BLACK)
        strokeStyle = PaintStyle.SolidColorStyle(android.graphics.Color.BLACK)
        fillPaint.reset()
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL
        strokePaint.reset()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 1f
        globalAlpha = 1f
        applyStyles()
        setFont(WebPaint.Font(Typeface.DEFAULT, 10f))
        path = ArcPath()
    }

    /**
     * Runs the calls kept while the host was not ready, then posts the canvas.
     */
    fun flush() {
        if (!ready || !host.isAttached()) {
            return
        }
        val actions = ArrayList(pending)
        pending.clear()
        actions.forEach { runActions(it) }
        host.release()
    }

    /**
     * The host's size changed: a new surface canvas starts from the defaults.
     */
    fun onSizeChanged() {
        setup()
    }

    /**
     * Commands: {"method":"draw","actions":[{"method":"fillRect","data":[0,0,10,10]},...]} runs
     * the calls and answers null; "getImageData" (data x, y, width, height) answers width, height
     * and the Base64 RGBA pixels; "measureText" (data text) answers the width; "toTempFilePath"
     * (data path, fileType) writes the canvas as PNG or JPEG and answers the path. An unknown
     * call, bad arguments or a missing file throw, for the caller to report.
     */
    @Throws(JSONException::class)
    override fun executeJson(json: JSONObject): String? {
        val data = json.optJSONArray("data") ?: JSONArray()
        return when (val method = json.getString("method")) {
            "draw" -> {
                val actions = json.getJSONArray("actions")
                if (ready && host.isAttached()) {
                    runActions(actions)
                    host.release()
                } else {
                    pending.add(actions)
                }
                null
            }
            "getImageData" -> {
                val buffer = createImageData(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3))
                val bitmap = buffer.bitmap
                val bytes = ByteBuffer.allocate(bitmap.byteCount)
                bitmap.copyPixelsToBuffer(bytes)
                JSONObject()
                    .put("width", bitmap.width)
                    .put("height", bitmap.height)
                    .put("data", Base64.encodeToString(bytes.array(), Base64.NO_WRAP))
                    .toString()
            }
            "measureText" -> JSONObject().put("width", measureText(data.getString(0)).width.toDouble()).toString()
            "toTempFilePath" -> toTempFilePath(data.getString(0), data.optString(1, "png"))
            else -> throw IllegalArgumentException("unknown canvas method $method")
        }
    }

    private fun runActions(actions: JSONArray) {
        for (i in 0 until actions.length()) {
            val action = actions.getJSONObject(i)
            val name = action.getString("method")
            val source = CanvasActions[name]
            if (source == null) {
                if (runExtraAction(name, action.optJSONArray("data") ?: JSONArray())) continue
                throw IllegalArgumentException("unknown canvas action $name")
            }
            @Suppress("UNCHECKED_CAST")
            val parser = source.createParser() as ActionParser<Any?>
            val result = parser.parse(action.optJSONArray("data") ?: JSONArray())
            if (!result.isSuccess) {
                throw IllegalArgumentException("bad arguments for canvas action $name")
            }
            parser.execute(this, result.get())
        }
    }

    /**
     * A call that is not one of the canvas calls this context knows; a context that runs it answers
     * true.
     */
    protected open fun runExtraAction(name: String, data: JSONArray): Boolean = false

    private fun toTempFilePath(path: String, fileType: String): String {
        val bitmap = (host as? BitmapCanvas)?.bitmap
            ?: throw IllegalStateException("canvas ${host.canvasId} holds no bitmap")
        val file = File(path)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use {
            val format = if (fileType == "jpg" || fileType == "jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            bitmap.compress(format, 100, it)
        }
        return file.absolutePath
    }

    private fun applyStyles() {
        fillStyle.apply(fillPaint)
        strokeStyle.apply(strokePaint)
        val alpha = (globalAlpha.coerceIn(0f, 1f) * 255).toInt()
        fillPaint.alpha = fillPaint.alpha * alpha / 255
        strokePaint.alpha = strokePaint.alpha * alpha / 255
    }

    fun setStrokeStyle(style: PaintStyle) {
        strokeStyle = style
        applyStyles()
    }

    override fun beginPath() {
        path = ArcPath()
    }

    override fun closePath() {
        path.close()
    }

    override fun moveTo(x: Float, y: Float) {
        path.moveTo(x, y)
        lastX = x
        lastY = y
    }

    override fun lineTo(x: Float, y: Float) {
        path.lineTo(x, y)
        lastX = x
        lastY = y
    }

    /**
     * A curve from the current point towards (x2, y2), bent by (x1, y1).
     */
    override fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        path.quadTo(x1, y1, x2, y2)
        lastX = x2
        lastY = y2
    }

    /**
     * With no control point given the current point serves as one.
     */
    override fun quadraticCurveTo(x: Float, y: Float) {
        path.quadTo(lastX, lastY, x, y)
        lastX = x
        lastY = y
    }

    override fun fill() {
        canvas.drawPath(path, fillPaint)
    }

    override fun stroke() {
        canvas.drawPath(path, strokePaint)
    }

    override fun rect(x: Float, y: Float, width: Float, height: Float) {
        path.addRect(RectF(x, y, x + width, y + height), Path.Direction.CW)
    }

    override fun translate(x: Float, y: Float) {
        canvas.translate(x, y)
    }

    /**
     * Angles in radians, clockwise, as the page gives them.
     */
    override fun drawArc(x: Float, y: Float, radius: Float, start: Float, end: Float) {
        val oval = RectF(x - radius, y - radius, x + radius, y + radius)
        val startDeg = Math.toDegrees(start.toDouble()).toFloat()
        var sweep = Math.toDegrees((end - start).toDouble()).toFloat()
        if (sweep >= 360f) {
            sweep = 359.99f
        }
        path.arcTo(oval, startDeg, sweep, false)
        lastX = x + radius * Math.cos(end.toDouble()).toFloat()
        lastY = y + radius * Math.sin(end.toDouble()).toFloat()
    }

    override fun drawEllipse(x: Float, y: Float, radiusX: Float, radiusY: Float, rotation: Float, anticlockwise: Boolean) {
        val ellipse = Path()
        ellipse.addOval(RectF(x - radiusX, y - radiusY, x + radiusX, y + radiusY), if (anticlockwise) Path.Direction.CCW else Path.Direction.CW)
        val matrix = Matrix()
        matrix.setRotate(Math.toDegrees(rotation.toDouble()).toFloat(), x, y)
        ellipse.transform(matrix)
        path.addPath(ellipse)
    }

    override fun clearRect(x: Float, y: Float, width: Float, height: Float) {
        val clear = Paint()
        clear.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawRect(x, y, x + width, y + height, clear)
    }

    override fun fillRectangle(x: Float, y: Float, width: Float, height: Float) {
        canvas.drawRect(x, y, x + width, y + height, fillPaint)
    }

    override fun strokeRect(x: Float, y: Float, width: Float, height: Float) {
        canvas.drawRect(x, y, x + width, y + height, strokePaint)
    }

    override fun clip() {
        canvas.clipPath(path)
    }

    override fun restore() {
        val state = states.removeLastOrNull() ?: return
        fillPaint.set(state.fillPaint)
        strokePaint.set(state.strokePaint)
        font = state.font
        textBaseline = state.textBaseline
        globalAlpha = state.globalAlpha
        fillStyle = state.fillStyle
        strokeStyle = state.strokeStyle
        canvas.restore()
    }

    override fun save() {
        states.addLast(State(Paint(fillPaint), Paint(strokePaint), font, textBaseline, globalAlpha, fillStyle, strokeStyle))
        canvas.save()
    }

    override fun setTransform(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float) {
        val matrix = Matrix()
        matrix.setScale(host.densityX, host.densityY)
        matrix.preConcat(toMatrix(scaleX, skewY, skewX, scaleY, translateX, translateY))
        canvas.setMatrix(matrix)
    }

    override fun setLineWidth2(width: Float) {
        setLineWidth(width)
    }

    override fun transform(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float) {
        canvas.concat(toMatrix(scaleX, skewY, skewX, scaleY, translateX, translateY))
    }

    override fun setTransformMatrix(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float) {
        setTransform(scaleX, skewY, skewX, scaleY, translateX, translateY)
    }

    private fun toMatrix(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float): Matrix {
        val matrix = Matrix()
        matrix.setValues(floatArrayOf(a, c, e, b, d, f, 0f, 0f, 1f))
        return matrix
    }

    /**
     * Back to the identity transform (in logical units), the defaults and a cleared canvas.
     */
    override fun reset() {
        setTransform(1f, 0f, 0f, 1f, 0f, 0f)
        canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        setup()
    }

    override fun drawImage(image: ImageSource, sx: Int, sy: Int, sWidth: Int, sHeight: Int, dx: Int, dy: Int, dWidth: Int, dHeight: Int) {
        val bitmap = image.bitmap ?: return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.alpha = (globalAlpha.coerceIn(0f, 1f) * 255).toInt()
        paint.xfermode = fillPaint.xfermode
        canvas.drawBitmap(bitmap, Rect(sx, sy, sx + sWidth, sy + sHeight), Rect(dx, dy, dx + dWidth, dy + dHeight), paint)
    }

    /**
     * The pixels replace what is there, whatever the transform and alpha.
     */
    override fun putImageData(data: PixelBuffer, dx: Int, dy: Int, dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int) {
        val bitmap = data.bitmap
        val canvas = canvas
        canvas.save()
        val matrix = Matrix()
        matrix.setScale(host.densityX, host.densityY)
        canvas.setMatrix(matrix)
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        val src = Rect(dirtyX, dirtyY, dirtyX + dirtyWidth, dirtyY + dirtyHeight)
        val dst = Rect(dx + dirtyX, dy + dirtyY, dx + dirtyX + dirtyWidth, dy + dirtyY + dirtyHeight)
        canvas.drawBitmap(bitmap, src, dst, paint)
        canvas.restore()
    }

    /**
     * Only a bitmap canvas can be read back; a surface can't.
     */
    override fun createImageData(sw: Int, sh: Int, sx: Int, sy: Int): PixelBuffer {
        throw UnsupportedOperationException("canvas ${host.canvasId} can't be read back")
    }

    override fun strokeText(text: String, x: Float, y: Float) {
        canvas.drawText(text, x, baselineY(strokePaint, y), strokePaint)
    }

    override fun fillText(text: String, x: Float, y: Float) {
        canvas.drawText(text, x, baselineY(fillPaint, y), fillPaint)
    }

    private fun baselineY(paint: Paint, y: Float): Float {
        val metrics = paint.fontMetrics
        return when (textBaseline) {
            "top", "hanging" -> y - metrics.ascent
            "middle" -> y - (metrics.ascent + metrics.descent) / 2
            "bottom", "ideographic" -> y - metrics.descent
            else -> y
        }
    }

    override fun measureText(text: String): TextMetrics {
        return TextMetrics(fillPaint.measureText(text), fillPaint)
    }

    override fun setLineDash(dash: WebPaint.LineDash?) {
        strokePaint.pathEffect = dash?.let { DashPathEffect(it.getIntervals(), it.getPhase()) }
    }

    override fun setFontShorthand(shorthand: String) {
        setFont(FontDelegate.parse(shorthand).createFont(host.androidContext))
    }

    override fun setFont(font: WebPaint.Font) {
        this.font = font
        for (paint in arrayOf(fillPaint, strokePaint)) {
            paint.typeface = font.getTypeface()
            paint.textSize = font.getTextSize()
        }
    }

    override fun getFont(): WebPaint.Font = font

    override fun setTextAlign(align: String) {
        val value = when (align) {
            "center" -> Paint.Align.CENTER
            "right", "end" -> Paint.Align.RIGHT
            "left", "start" -> Paint.Align.LEFT
            else -> {
                FLog.w(TAG, "textAlign $align ignored")
                return
            }
        }
        fillPaint.textAlign = value
        strokePaint.textAlign = value
    }

    override fun setTextBaseline(baseline: String) {
        textBaseline = baseline
    }

    override fun setFillStyle(style: PaintStyle) {
        fillStyle = style
        applyStyles()
    }

    override fun setFillColor(color: Int) {
        setFillStyle(PaintStyle.SolidColorStyle(color))
    }

    override fun setGlobalAlpha(alpha: Float) {
        globalAlpha = alpha
        applyStyles()
    }

    /**
     * How what is drawn joins what is there ("source-over", "destination-out", "xor" ...); an
     * unknown operation is ignored.
     */
    fun setGlobalCompositeOperation(operation: String) {
        if (operation != "source-over" && operation !in COMPOSITE_MODES) {
            FLog.w(TAG, "globalCompositeOperation $operation ignored")
            return
        }
        val xfermode = COMPOSITE_MODES[operation]?.let { PorterDuffXfermode(it) }
        fillPaint.xfermode = xfermode
        strokePaint.xfermode = xfermode
    }

    override fun setMiterLimit(miterLimit: Float) {
        strokePaint.strokeMiter = miterLimit
    }

    override fun setLineJoin(join: String) {
        strokePaint.strokeJoin = when (join) {
            "round" -> Paint.Join.ROUND
            "bevel" -> Paint.Join.BEVEL
            else -> Paint.Join.MITER
        }
    }

    override fun setLineCap(cap: String) {
        strokePaint.strokeCap = when (cap) {
            "round" -> Paint.Cap.ROUND
            "square" -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
        }
    }

    override fun setLineWidth(lineWidth: Float) {
        strokePaint.strokeWidth = lineWidth
    }

    private var shadowOffsetX = 0f
    private var shadowOffsetY = 0f
    private var shadowBlur = 0f
    private var shadowColor = 0

    private fun applyShadow() {
        for (paint in arrayOf(fillPaint, strokePaint)) {
            if (shadowColor == 0 || (shadowBlur == 0f && shadowOffsetX == 0f && shadowOffsetY == 0f)) {
                paint.clearShadowLayer()
            } else {
                paint.setShadowLayer(Math.max(shadowBlur, 0.01f), shadowOffsetX, shadowOffsetY, shadowColor)
            }
        }
    }

    override fun setShadowOffsetX(shadowOffsetX: Float) {
        this.shadowOffsetX = shadowOffsetX
        applyShadow()
    }

    override fun setShadowOffsetY(shadowOffsetY: Float) {
        this.shadowOffsetY = shadowOffsetY
        applyShadow()
    }

    override fun setShadowBlur(shadowBlur: Float) {
        this.shadowBlur = shadowBlur
        applyShadow()
    }

    override fun setShadow(shadowStyle: PaintStyle) {
        val paint = Paint()
        shadowStyle.apply(paint)
        shadowColor = paint.color
        applyShadow()
    }
}
