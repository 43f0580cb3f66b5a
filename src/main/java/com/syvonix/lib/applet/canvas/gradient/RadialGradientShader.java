/*
 * Describes a radial gradient by its center and radius, and createShader turns it, with the
 * inherited colors and offsets, into an Android RadialGradient.
 */
package com.syvonix.lib.applet.canvas.gradient;

import android.graphics.RadialGradient;
import android.graphics.Shader;

import org.jetbrains.annotations.NotNull;

public final class RadialGradientShader extends GradientStops {

    private final float centerX;
    private final float centerY;
    private final float radius;

    // Only the first three values are used; the remaining ones are ignored.
    public RadialGradientShader(float centerX, float centerY, float radius, float arcTo, float angleTo, float counterclockwise) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    @NotNull
    public Shader createShader() {
        // A new shader is created on every call, and CLAMP fills everything past the radius with
        // the last color.
        return new RadialGradient(
                centerX, centerY,
                radius,
                getColors(), getOffsets(),
                Shader.TileMode.CLAMP);
    }

}
