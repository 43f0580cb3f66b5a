/*
 * Mutable 2D vector that keeps its unit vector ready in normalizedPoint and recomputes it whenever
 * x or y actually change. getNormalized wraps that unit vector in a new VectorF2D only on first
 * request and reuses it until the next change.
 */
package com.syvonix.lib.applet.canvas.geometry;

import android.graphics.PointF;

import org.jetbrains.annotations.NotNull;

public final class VectorF2D {

    private final PointF normalizedPoint = new PointF();

    private float x;
    private float y;

    private VectorF2D normalizedCache;

    public VectorF2D(float x, float y) {
        this.x = x;
        this.y = y;
        updateNormalized();
    }

    private void updateNormalized() {
        if (isZero()) {
            // The zero vector has no direction, so it normalizes to (0, 0) instead of dividing by
            // a zero length.
            normalizedPoint.set(0f, 0f);
        } else {
            // For example, (3, 4) has length 5 and normalizes to (0.6, 0.8).
            normalizedPoint.set(x / length(), y / length());
        }
        normalizedCache = null;
    }

    @NotNull
    public final VectorF2D getNormalized() {
        if (normalizedCache == null) {
            normalizedCache = new VectorF2D(
                    normalizedPoint.x,
                    normalizedPoint.y
            );
        }
        return normalizedCache;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final boolean isZero() {
        return x == 0f && y == 0f;
    }


    public final float dot(@NotNull VectorF2D vector) {
        return x * vector.x + y * vector.y;
    }

    @NotNull
    public final float[] cross(@NotNull VectorF2D vector) {
        float[] array = new float[3];
        array[0] = 0;
        array[1] = 0;
        // Only the z component of a 2D cross product can be non-zero; for example, (1, 0) x (0, 1)
        // gives [0, 0, 1].
        array[2] = x * vector.y - vector.x * y;
        return array;
    }

    public final float length() {
        return (float) Math.sqrt(
                (float) Math.pow(x, 2d) +
                (float) Math.pow(y, 2d)
        );
    }

    @Override
    @NotNull
    public String toString() {
        return "VectorF2D(x=" + x + ", y=" + y + ')';
    }

    public final float angleRadians(@NotNull VectorF2D vector) {
        float dot = this.dot(vector);
        float radians = this.length();
        // The quotient is the cosine of the angle; with a zero vector it is 0/0, so the result is
        // NaN.
        return (float) Math.acos(dot / (vector.length() * radians));
    }

    public final float angleDegrees(@NotNull VectorF2D vector) {
        return (float) Math.toDegrees(this.angleRadians(vector));
    }

    public final void set(float x, float y) {
        // Returning early on unchanged values keeps the cached normalized vector.
        if (this.x == x && this.y == y) {
            return;
        }

        this.x = x;
        this.y = y;

        updateNormalized();
    }

    public final void setFromPoints(@NotNull PointF from, @NotNull PointF to) {
        // Gives the vector from `from` to `to`; for example, (1, 1) to (4, 5) yields (3, 4).
        this.set(to.x - from.x, to.y - from.y);
    }

    public VectorF2D() {
        this(0.0F, 0.0F);
    }

    // Sets angleMidTo to the sum of both unit vectors, which points along the bisector of their angle.
    public final void addTo(@NotNull VectorF2D vector, @NotNull VectorF2D angleMidTo) {
        // Vectors pointing in opposite directions cancel, so (1, 0) and (-1, 0) give (0, 0).
        angleMidTo.set(normalizedPoint.x + vector.normalizedPoint.x, normalizedPoint.y + vector.normalizedPoint.y);
    }

}
