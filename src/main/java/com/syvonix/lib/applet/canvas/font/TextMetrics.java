/*
 * Immutable record of a measured text's width and four vertical extents, built either from
 * explicit values or from a Paint's font metrics, with value-based equals, hashCode and toString.
 */
package com.syvonix.lib.applet.canvas.font;

import android.graphics.Paint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextMetrics {

    private final float width;
    private final float fontBoundingBoxAscent;
    private final float fontBoundingBoxDescent;
    private final float actualBoundingBoxAscent;
    private final float actualBoundingBoxDescent;

    public TextMetrics(float width, float fontBoundingBoxAscent, float fontBoundingBoxDescent, float actualBoundingBoxAscent, float actualBoundingBoxDescent) {
        this.width = width;
        this.fontBoundingBoxAscent = fontBoundingBoxAscent;
        this.fontBoundingBoxDescent = fontBoundingBoxDescent;
        this.actualBoundingBoxAscent = actualBoundingBoxAscent;
        this.actualBoundingBoxDescent = actualBoundingBoxDescent;
    }

    public final float getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        // Each field's raw bit pattern is folded in with a multiply by 31, so equal fields give
        // equal hashes, matching equals, which compares with Float.compare.
        int result = Float.floatToIntBits(width) * 31;
        result = (result + Float.floatToIntBits(fontBoundingBoxAscent)) * 31;
        result = (result + Float.floatToIntBits(fontBoundingBoxDescent)) * 31;
        result = (result + Float.floatToIntBits(actualBoundingBoxAscent)) * 31;
        return Float.floatToIntBits(actualBoundingBoxDescent) + result;
    }

    /**
     * Android reports top and ascent as negative offsets above the baseline and bottom and descent
     * as positive ones, so Math.abs turns all four into distances; for example, an ascent of -9.5
     * becomes 9.5. Top and bottom fill the font bounding box, and ascent and descent fill the
     * actual bounding box.
     */
    public TextMetrics(float width, @NotNull Paint paint) {
        this(width,
                Math.abs(paint.getFontMetrics().top),
                Math.abs(paint.getFontMetrics().bottom),
                Math.abs(paint.getFontMetrics().ascent),
                Math.abs(paint.getFontMetrics().descent)
        );
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextMetrics)) {
            return false;
        }
        TextMetrics other = (TextMetrics) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, the same way
        // floatToIntBits separates them in hashCode.
        return Float.compare(width, other.width) == 0 &&
               Float.compare(fontBoundingBoxAscent, other.fontBoundingBoxAscent) == 0 &&
               Float.compare(fontBoundingBoxDescent, other.fontBoundingBoxDescent) == 0 &&
               Float.compare(actualBoundingBoxAscent, other.actualBoundingBoxAscent) == 0 &&
               Float.compare(actualBoundingBoxDescent, other.actualBoundingBoxDescent) == 0;
    }

    @Override
    @NotNull
    public String toString() {
        return "TextMetrics" +
                "(width=" + width +
                ", fontBoundingBoxAscent=" + fontBoundingBoxAscent +
                ", fontBoundingBoxDescent=" + fontBoundingBoxDescent +
                ", actualBoundingBoxAscent=" + actualBoundingBoxAscent +
                ", actualBoundingBoxDescent=" + actualBoundingBoxDescent +
                ')';
    }
}
