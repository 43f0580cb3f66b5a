package com.syvonix.lib.applet.canvas

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.utils.Size2
import com.syvonix.lib.applet.utils.SizeF

/**
 * A drawing surface that has both a physical pixel size and a logical size.
 */
interface CanvasHost {

    val physicalSize: Size2

    // 获取Canvas对应的逻辑尺寸
    val logicSize: SizeF

    val canvasId: String

    val androidCanvas: Canvas

    val androidContext: Context

    val screenType: Int

    // 物理像素与逻辑像素的比值. i.e. 物理像素 = 逻辑像素 * density
    val densityX: Float
        get() = CanvasDensity.computeDensityX(this)

    // 同[getDensityX]
    val densityY: Float
        get() = CanvasDensity.computeDensityY(this)

    fun release()

    fun resize(width: Float, height: Float)

    fun isAttached(): Boolean

    val canvasContext: CanvasContext

    object CanvasDensity {
        @JvmStatic
        fun computeDensityX(host: CanvasHost): Float {
            // Physical width over logical width; 1080 over 360 gives 3.0, and a zero logical width
            // gives a float Infinity or NaN, not an exception.
            return host.physicalSize.width.toFloat() / host.logicSize.width
        }

        @JvmStatic
        fun computeDensityY(host: CanvasHost): Float {
            return host.physicalSize.height.toFloat() / host.logicSize.height
        }
    }

    class Holder private constructor() {
        companion object {
            @JvmField
            internal val INSTANCE = Holder()
        }
    }
}
