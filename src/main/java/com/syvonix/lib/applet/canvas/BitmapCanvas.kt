package com.syvonix.lib.applet.canvas

import android.graphics.Bitmap

interface BitmapCanvas : CanvasHost {
    val bitmap: Bitmap

    object BitmapCanvasDensity {
        /**
         * Uses the same rule as any CanvasHost: physical size over logical size.
         */
        @JvmStatic
        fun computeDensityX(host: BitmapCanvas): Float {
            return CanvasHost.CanvasDensity.computeDensityX(host)
        }

        @JvmStatic
        fun computeDensityY(host: BitmapCanvas): Float {
            return CanvasHost.CanvasDensity.computeDensityY(host)
        }
    }
}
