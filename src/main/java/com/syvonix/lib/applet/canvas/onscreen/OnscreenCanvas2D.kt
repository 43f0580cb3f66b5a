/*
 * Presents a 2D canvas on a SurfaceView: androidCanvas locks the surface on first access and keeps
 * that Canvas until release() restores and posts it. When the surface changes, the callback
 * acquires the canvas, readies and sets up the WebCanvasContext2D, records sizes, then flushes.
 * Attaching and detaching the view registers it with the activity's FinCanvasManager.
 */
package com.syvonix.lib.applet.canvas.onscreen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.modules.ext.getActivity
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF

@SuppressLint("ViewConstructor")
class OnscreenCanvas2D(context: Context, override val canvasId: String) : SurfaceView(context),
    CanvasHost {

    override val screenType: Int = 0

    private var canvas: Canvas? = null
    val type: String = "2d"
    override val canvasContext = WebCanvasContext2D(this)

    override val androidContext: Context
        get() = context

    /**
     * Lazily built from width and height at first use, which can be zero before layout; updateSize
     * overwrites it later.
     */
    override val physicalSize: MutableSize by lazy { MutableSize(width, height) }

    override val logicSize: MutableSizeF by lazy {
        MutableSizeF(
            measuredWidth.pxToDp(androidContext),
            measuredHeight.pxToDp(androidContext)
        )
    }

    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager.getInstance(context.getActivity() as Activity)
    }

    /**
     * Cleared by resize, after which updateSize stops deriving logicSize from pixels.
     */
    private var logicSizeAuto = true

    init {
        holder.setFormat(PixelFormat.RGBA_8888)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {

            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // 初始化canvas，setup
                androidCanvas
                canvasContext.setReady(true)
                canvasContext.setup()
                updateSize(measuredWidth, measuredHeight)
                canvasContext.flush()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {

            }
        })
    }

    override fun isAttached(): Boolean {
        return holder.surface.isValid
    }

    override fun release() {
        if (!holder.surface.isValid) {
            return
        }
        canvas?.let {
            // Returning to save count 1 ends the layer opened in the getter before the frame is
            // posted.
            it.restoreToCount(1)
            holder.unlockCanvasAndPost(canvas!!)
            // Cleared so the next androidCanvas access locks a fresh frame.
            canvas = null
        } ?: return
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        finCanvasManager.register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        finCanvasManager.unregister(this)
    }

    fun isLogicSizeAuto(): Boolean = logicSizeAuto

    /**
     * Example: 1080x1920 px with densityX and densityY of 2.0 gives a logical size of 540x960.
     */
    fun updateSize(width: Int, height: Int) {
        val densityX = densityX
        val densityY = densityY
        physicalSize.set(width, height)
        if (isLogicSizeAuto()) {
            logicSize.set(width / densityX, height / densityY)
        }
    }

    // 获取canvas，首次获取时调用lockCanvas
    override val androidCanvas: Canvas
        get() {
            // Each frame starts white, scaled into logical units, inside a full-size layer saved
            // with a plain Paint.
            if (canvas == null) {
                canvas = holder.lockCanvas()
                canvas?.drawColor(Color.WHITE)
                canvas?.scale(densityX, densityY)
                canvas?.saveLayer(
                    0f,
                    0f,
                    canvas!!.width.toFloat(),
                    canvas!!.height.toFloat(),
                    Paint(),
                    Canvas.ALL_SAVE_FLAG
                )
            }
            return canvas!!
        }

    override fun resize(width: Float, height: Float) {
        // Sets an explicit logical size that later surface changes no longer replace.
        logicSize.set(width, height)
        logicSizeAuto = false
    }

}
