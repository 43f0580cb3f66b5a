/*
 * An Android canvas view that script drives through V8: bindV8 stores the runtime and publishes
 * this view as the global canvas object, and createBinding describes it with its dp viewport size.
 * Style changes coming back through SizeBinding resize the layout. Attach, detach and setCanvasId
 * keep the per-activity CanvasManager2 in step, first registering the view as unnamed and later
 * promoting it once it gets an id.
 */
package com.syvonix.lib.applet.canvas2

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.CanvasView
import com.syvonix.lib.applet.canvas.v8.binder.V8ObjectBinder
import com.syvonix.lib.applet.canvas.v8.binding.V8Bindable
import com.syvonix.lib.applet.canvas.v8.binding.annotation.BindField
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.getActivity as findActivity
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.utils.MutableSizeF

class V8CanvasView(context: Context) : CanvasView(context), V8Canvas, V8Bindable {

    private lateinit var v8inner: V8
    private var canvasId: String = ""

    @field:BindField(binding = true)
    private val sizeStyle =
        SizeBinding { style, key ->
            when (key) {
                "width" -> {
                    // The other dimension keeps its current layout size.
                    val newWidth = style.widthInPx(context)
                    // Layout params are changed and a relayout is requested from the view's
                    // message queue, not inside the binding callback.
                    post {
                        layoutParams.width = newWidth
                        requestLayout()
                    }
                }
                "height" -> {
                    val newHeight = style.heightInPx(context)
                    post {
                        layoutParams.height = newHeight
                        requestLayout()
                    }
                }
            }
        }

    override fun getCareForFieldKeys(): Array<String> {
        return arrayOf("width", "height")
    }

    /**
     * Computed once, on first use, from the current pixel size converted to dp; later resizes do
     * not change it.
     */
    private val viewport by lazy {
        MutableSizeF(
            width = width.pxToDp(context),
            height = height.pxToDp(context)
        )
    }

    override fun getCanvasId(): String {
        return canvasId
    }

    override fun getStyle(): SizeBinding {
        return sizeStyle
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun getBitmap(): Bitmap {
        return canvasContext.getBitmap()
    }

    override fun createBinding(v8: V8): V8Object {
        val binding = super<V8Bindable>.createBinding(v8)
        // Both values are the viewport sizes in dp, not pixels.
        val pxWidth = viewport.width.toDouble()
        val pxHeight = viewport.height.toDouble()
        Log.d(
            "V8WebCanvasView",
            "getMyBinding apply widthDp=$pxWidth heightDp=$pxHeight"
        )
        // The same absence of type gates both steps, so id is added only to a binding that had no
        // type, and only when an id has been set.
        if (!binding.contains("type")) {
            if (canvasId.isNotEmpty()) {
                binding.add("id", canvasId)
            }
        }
        if (!binding.contains("type")) {
            binding.add("type", "canvas")
        }
        binding.add("width", pxWidth)
        binding.add("height", pxHeight)
        binding.add("clientWidth", pxWidth)
        binding.add("clientHeight", pxHeight)
        return binding
    }

    fun getMyBinding(): V8Object {
        return createBinding(getV8())
    }

    /**
     * Pixels per dp: for example, 1080 px across a 360 dp viewport gives 3.0.
     */
    override fun getPixelRatioX(): Float {
        return width / viewport.width
    }

    override fun getPixelRatioY(): Float {
        return height / viewport.height
    }

    override fun getV8(): V8 {
        return v8inner
    }

    private val canvasContext: Canvas2DContext = getCanvasContext()

    /**
     * Each V8Object's Java handle is closed right after it is stored as a global. getV8 and
     * getMyBinding need this call to have run first, as v8inner is lateinit.
     */
    override fun bindV8(v8: V8) {
        this.v8inner = v8
        V8Object(v8).also {
            V8ObjectBinder.bind(it, this)
            v8.add("canvas", it)
        }.close()
        V8Object(v8).also {
            V8ObjectBinder.bind(it, CanvasRegistry())
            v8.add("console", it)
        }.close()
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.run {
            (this.findActivity() as FinAppHomeActivity)
        }.run {
            CanvasManager2.forActivity(this)
        }.registerCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removal is skipped once the activity reports destroyed, since its manager's onDestroy
        // observer empties the registry.
        if (!context.run {
                (this.findActivity() as FinAppHomeActivity)
            }.isDestroyed) {
            context.run {
                (this.findActivity() as FinAppHomeActivity)
            }.run {
                CanvasManager2.forActivity(this)
            }.removeCanvas(this)
        }
    }

    /**
     * The id can be set only once: setCanvasId("a") followed by setCanvasId("b") throws. An empty
     * value leaves the view unnamed, and promoteAnonymous ignores it.
     */
    override fun setCanvasId(value: String) {
        if (this.canvasId.isNotEmpty()) {
            throw IllegalArgumentException("Changing canvas id is not allowed")
        }
        this.canvasId = value
        context.run {
            (this.findActivity() as FinAppHomeActivity)
        }.run {
            CanvasManager2.forActivity(this)
        }.promoteAnonymous(this)
    }
}
