package com.syvonix.lib.applet.canvas;

import android.graphics.Bitmap;

import org.jetbrains.annotations.NotNull;

public interface BitmapCanvas extends CanvasHost {
    @NotNull Bitmap getBitmap();

    final class BitmapCanvasDensity {
        /**
         * Uses the same rule as any CanvasHost: physical size over logical size.
         */
        public static float computeDensityX(BitmapCanvas host) {
            return CanvasHost.CanvasDensity.computeDensityX(host);
        }

        public static float computeDensityY(BitmapCanvas host) {
            return CanvasHost.CanvasDensity.computeDensityY(host);
        }
    }
}
