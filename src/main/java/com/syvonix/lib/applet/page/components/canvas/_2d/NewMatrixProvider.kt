/*
 * Supplies a new identity android Matrix on every call, as a no-argument function.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix
import kotlin.jvm.internal.Lambda

internal object NewMatrixProvider : Lambda<Matrix>(0), () -> Matrix {
    override fun invoke(): Matrix = Matrix()
}
