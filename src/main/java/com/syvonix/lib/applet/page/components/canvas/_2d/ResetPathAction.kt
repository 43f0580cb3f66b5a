/*
 * A three-argument draw callback that ignores the canvas and paint and only clears the given
 * ArcPath through reset.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.rendering.path.ArcPath
import kotlin.jvm.internal.Lambda

internal object ResetPathAction : Lambda<Unit>(3), (Canvas, MyPaint, ArcPath) -> Unit {
    override fun invoke(canvas: Canvas, paint: MyPaint, path: ArcPath) {
        path.reset()
    }
}
