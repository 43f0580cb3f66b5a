/*
 * Supplies, as a no-argument function, the table of canvas paint-state setters for one
 * Canvas2DContext. Each setter name is registered through context.factory, whose lambda receives
 * the call's data. That lambda builds a CreateExtraAction: the builder lambda pulls the argument
 * out of the data, the onDraw lambda applies that value to the paint, and createStep turns the
 * result into a step on the same context. Every entry follows this pattern, and only the argument
 * reader and the paint setter differ between them.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import kotlin.jvm.internal.Lambda

// Builds the paint-state actions, keyed by the canvas method name.
internal class PaintFactoryMapLambda(private val context: Canvas2DContext) :
        Lambda<Map<String, OnDrawActionFactory>>(0),
        () -> Map<String, OnDrawActionFactory> {

    /**
     * Builds a new map on each call and caches nothing, so repeated invocations return separate
     * maps holding separate factory objects. A lookup with a name that is not listed here, such as
     * a drawing call, returns null from the map rather than any default action.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> {
        // Most readers take only index 0 of data, so any further values in the call are ignored.
        // setShadow alone passes the whole data through, so its setter can read several values.
        // Numeric arguments are read as doubles and narrowed with toFloat: a line width of 2.5
        // stays exactly 2.5, while 0.1 becomes the nearest float.
        return mapOf(
                "setStrokeStyle" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, style -> paint.setStrokeStyle(style) }
                            .createStep(context)
                },
                "setFillStyle" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, style -> paint.setFillStyle(style) }
                            .createStep(context)
                },
                "setLineWidth" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optDouble(0).toFloat() }
                            .onDraw { _, paint, width -> paint.strokeWidth = width }
                            .createStep(context)
                },
                "setFont" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, font -> paint.setFont(font) }
                            .createStep(context)
                },
                "setFontSize" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optDouble(0).toFloat() }
                            .onDraw { _, paint, arg -> paint.setTextSize(arg) }
                            .createStep(context)
                },
                "setFontStyle" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, arg -> paint.setFontStyle(arg) }
                            .createStep(context)
                },
                "setFontFamily" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, arg -> paint.setFontFamily(arg) }
                            .createStep(context)
                },
                "setFontWeight" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, arg -> paint.setFontWeight(arg) }
                            .createStep(context)
                },
                "setLineCap" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, arg ->
                                // Unknown cap names are ignored
                                if (arg in Canvas2DContext.LINE_CAPS) {
                                    // Paint.Cap.valueOf accepts only an exact enum constant name
                                    // and throws IllegalArgumentException for anything else, so
                                    // the LINE_CAPS check must come first. For example, "round"
                                    // passes the check, is upper-cased to "ROUND" and yields
                                    // Paint.Cap.ROUND. Unlike setTextAlign, this decision is made
                                    // inside onDraw rather than in the builder lambda.
                                    paint.setStrokeCap(Paint.Cap.valueOf(arg.toUpperCase()))
                                }
                            }
                            .createStep(context)
                },
                "setLineDash" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optJSONArray(0) }
                            .onDraw { _, paint, dash -> paint.setLineDash(dash) }
                            .createStep(context)
                },
                "setLineJoin" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, join -> paint.setLineJoin(join) }
                            .createStep(context)
                },
                "setMiterLimit" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optDouble(0).toFloat() }
                            .onDraw { _, paint, limit -> paint.strokeMiter = limit }
                            .createStep(context)
                },
                "setShadow" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data }
                            .onDraw { _, paint, shadow -> paint.setShadow(shadow) }
                            .createStep(context)
                },
                "setTextAlign" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder {
                        // Maps the canvas alignment keywords to Paint.Align, treating start as
                        // left and end as right, so "end" gives Paint.Align.RIGHT. Any other
                        // string yields null. The onDraw below then skips the call, and the paint
                        // keeps whatever alignment it already had.
                        when (data.optString(0)) {
                            "left", "start" -> Paint.Align.LEFT
                            "center" -> Paint.Align.CENTER
                            "right", "end" -> Paint.Align.RIGHT
                            else -> null
                        }
                    }
                            .onDraw { _, paint, arg -> arg?.let { paint.setTextAlign(it) } }
                            .createStep(context)
                },
                "setTextBaseline" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, baseline -> paint.setTextBaseline(baseline) }
                            .createStep(context)
                },
                "setGlobalAlpha" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optDouble(0).toFloat() }
                            .onDraw { _, paint, alpha -> paint.setGlobalAlpha(alpha) }
                            .createStep(context)
                },
                "setGlobalCompositeOperation" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optString(0) }
                            .onDraw { _, paint, operation -> paint.setGlobalCompositeOperation(operation) }
                            .createStep(context)
                },
                "setLineDashOffset" to context.factory { _, data ->
                    Canvas2DContext.CreateExtraAction.builder { data.optDouble(0).toFloat() }
                            .onDraw { _, paint, offset -> paint.setLineDashOffset(offset) }
                            .createStep(context)
                }
        )
    }
}
