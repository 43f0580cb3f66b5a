/*
 * Describes a linear gradient between two points; createShader combines them with the colors and
 * offsets inherited from GradientStops into an Android LinearGradient.
 */
package com.syvonix.lib.applet.canvas.gradient;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import org.jetbrains.annotations.NotNull;

public final class LinearGradientShader extends GradientStops {

    private final float startX;
    private final float startY;
    private final float endX;
    private final float endY;

    public LinearGradientShader(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    @NotNull
    public Shader createShader() {
        // A new shader is built on each call, and CLAMP extends the end colors beyond the two
        // points.
        return new LinearGradient(
                startX, startY, endX, endY,
                getColors(), getOffsets(),
                Shader.TileMode.CLAMP
        );
    }

}
