package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.BitmapCanvas
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import com.syvonix.lib.applet.page.components.canvas._2d.step.SampleDrawAction
import org.json.JSONArray

/**
 * The 2D context of a [Canvas2DView]: the page's drawing calls on the view's bitmap. The older
 * canvas API's paint-state calls (setFillStyle, setLineWidth ...) run as draw steps on the paint
 * that hands their state to this context.
 */
class Canvas2DContext(private val canvas: BitmapCanvas) : WebCanvasContext2D(canvas) {

    /** The bitmap the calls are drawn on (a new one at each new size of the canvas). */
    fun getBitmap(): Bitmap = canvas.bitmap

    private val paint = MyPaint(this)

    private val stepFactories: Map<String, OnDrawActionFactory> by lazy { PaintFactoryMapLambda(this)() }

    /** Done with the canvas: its bitmap is let go and nothing is drawn any more. */
    fun release() {
        setReady(false)
        canvas.bitmap.recycle()
    }

    override fun runExtraAction(name: String, data: JSONArray): Boolean {
        val step = stepFactories[name]?.create(name, data) ?: return false
        step.onCreate()
        step.onPrepare()
        step.onDraw(canvas.androidCanvas)
        step.onRecycle()
        return true
    }

    /** A factory whose steps carry the name of the call they were made for. */
    fun factory(create: OnDrawActionFactory): OnDrawActionFactory =
        OnDrawActionFactory { name, data -> create.create(name, data).apply { this.name = name } }

    /**
     * A paint-state action: its value is read from the call's arguments when the step is created,
     * and applied to the shared paint when it draws.
     */
    class CreateExtraAction<T> private constructor(
        private val read: () -> T,
        private val draw: (Canvas, MyPaint, T) -> Unit
    ) : SampleDrawAction<T?>(null) {

        override fun onCreate(paint: MyPaint, param: T?) {
            setParam(read())
        }

        override fun onDraw(canvas: Canvas, paint: MyPaint, param: T?) {
            @Suppress("UNCHECKED_CAST")
            draw(canvas, paint, param as T)
        }

        class Builder<T>(private val read: () -> T) {
            private var draw: (Canvas, MyPaint, T) -> Unit = { _, _, _ -> }

            fun onDraw(draw: (Canvas, MyPaint, T) -> Unit): Builder<T> = apply { this.draw = draw }

            /** The step of this action on the context's shared paint. */
            fun createStep(context: Canvas2DContext): DrawStep = context.PaintStep(CreateExtraAction(read, draw))
        }

        companion object {
            fun <T> builder(read: () -> T): Builder<T> = Builder(read)
        }
    }

    /** Runs an action's phases on this context's shared paint. */
    private inner class PaintStep(private val action: OnDrawAction) : DrawStep {
        private var stepName = ""

        override fun getName(): String = stepName

        override fun setName(name: String) {
            stepName = name
        }

        override fun onCreate() = action.onCreate(paint)

        override fun onPrepare() = action.onPrepare(paint)

        override fun onDraw(canvas: Canvas) = action.onDraw(canvas, paint)

        override fun onRecycle() = action.onRecycle()
    }

    companion object {
        /** The line caps the page may set, each the lower-case name of a Paint.Cap. */
        val LINE_CAPS = setOf("butt", "round", "square")
    }
}
