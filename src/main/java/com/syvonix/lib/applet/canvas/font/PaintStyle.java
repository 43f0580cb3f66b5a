/*
 * Sets how an Android Paint is colored: with one solid color or with a gradient shader.
 */
package com.syvonix.lib.applet.canvas.font;

import android.graphics.Paint;

import com.syvonix.lib.applet.canvas.gradient.GradientStops;

import org.jetbrains.annotations.NotNull;

public interface PaintStyle {

    void apply(@NotNull Paint paint);

    final class SolidColorStyle implements PaintStyle {
        private int color;

        public SolidColorStyle(int color) {
            this.color = color;
        }

        @Override
        public void apply(@NotNull Paint paint) {
            // The shader must be cleared first, because while a Paint has a shader its color only
            // supplies alpha, and a gradient left by an earlier style would keep painting.
            paint.setShader(null);
            paint.setColor(color);
        }
    }
    final class GradientStyle implements PaintStyle {
        @NotNull
        private GradientStops gradient;

        public GradientStyle(@NotNull GradientStops gradient) {
            this.gradient = gradient;
        }

        @Override
        public void apply(@NotNull Paint paint) {
            paint.setShader(gradient.createShader());
        }
    }
}
