/*
 * Hands the paint state that the older canvas API's draw steps set over to a WebCanvasContext2D,
 * which does the drawing. The Paint setters overridden here (text size, stroke width, miter, cap,
 * align) update this Paint first and then the context. The string setters go straight to the
 * context. Font parts and the dash pattern are also kept here, because the context takes each of
 * them only as a whole value.
 */
package com.syvonix.lib.applet.page.components.canvas._2d;

import android.graphics.Paint;

import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D;
import com.syvonix.lib.applet.canvas.font.PaintStyle;
import com.syvonix.lib.applet.canvas.font.WebPaint;
import com.syvonix.lib.applet.utils.ColorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

import java.util.Locale;

/**
 * The paint that the 2D canvas's draw actions share: the paint state each action sets (the older
 * canvas API's setFillStyle, setLineWidth, setFontSize ...) is handed to the 2D context that draws.
 */
public class MyPaint extends Paint {
    private final WebCanvasContext2D context;
    /**
     * The font parts start as normal, normal, 10px, sans-serif. setFont sends its shorthand
     * without changing them, so any later part setter sends a shorthand built from these fields
     * instead.
     */
    private String fontStyle = "normal";
    private String fontWeight = "normal";
    private String fontFamily = "sans-serif";
    private float fontSize = 10f;
    @Nullable
    private float[] dashIntervals;
    private float dashOffset;

    public MyPaint(WebCanvasContext2D context) {
        this.context = context;
    }

    /**
     * Parses a CSS color string into the solid style that the stroke, fill and shadow setters pass
     * on.
     */
    private static PaintStyle colorStyle(String color) {
        return new PaintStyle.SolidColorStyle(ColorUtil.parseColor(color));
    }

    public void setStrokeStyle(@NotNull String style) {
        context.setStrokeStyle(colorStyle(style));
    }

    public void setFillStyle(@NotNull String style) {
        context.setFillStyle(colorStyle(style));
    }

    /** A CSS font shorthand ("italic bold 12px serif"). */
    public void setFont(@NotNull String font) {
        context.setFontShorthand(font);
    }

    private void applyFontParts() {
        // For example, setTextSize(12f) then setFontWeight("bold") sends "normal bold 12.0px
        // sans-serif"; the float joins as "12.0".
        context.setFontShorthand(fontStyle + " " + fontWeight + " " + fontSize + "px " + fontFamily);
    }

    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(textSize);
        fontSize = textSize;
        applyFontParts();
    }

    public void setFontStyle(@NotNull String style) {
        fontStyle = style;
        applyFontParts();
    }

    public void setFontFamily(@NotNull String family) {
        fontFamily = family;
        applyFontParts();
    }

    public void setFontWeight(@NotNull String weight) {
        fontWeight = weight;
        applyFontParts();
    }

    @Override
    public void setStrokeWidth(float width) {
        super.setStrokeWidth(width);
        context.setLineWidth(width);
    }

    @Override
    public void setStrokeMiter(float miter) {
        super.setStrokeMiter(miter);
        context.setMiterLimit(miter);
    }

    @Override
    public void setStrokeCap(Cap cap) {
        super.setStrokeCap(cap);
        // Cap.ROUND becomes "round", one of the names in Canvas2DContext.LINE_CAPS.
        context.setLineCap(cap.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void setTextAlign(Align align) {
        super.setTextAlign(align);
        context.setTextAlign(align.name().toLowerCase(Locale.ROOT));
    }

    public void setLineJoin(@NotNull String join) {
        context.setLineJoin(join);
    }

    /** The dash pattern; null or empty draws solid lines. */
    public void setLineDash(@Nullable JSONArray dash) {
        if (dash == null || dash.length() == 0) {
            dashIntervals = null;
        } else {
            dashIntervals = new float[dash.length()];
            for (int i = 0; i < dash.length(); i++) {
                // An entry that is not a number becomes 0.
                dashIntervals[i] = (float) dash.optDouble(i, 0.0);
            }
        }
        applyLineDash();
    }

    public void setLineDashOffset(float offset) {
        // The offset is kept even while there is no pattern, and it goes out with the next pattern
        // set.
        dashOffset = offset;
        applyLineDash();
    }

    private void applyLineDash() {
        // Each call sends the current pattern together with the current offset, so changing either
        // one re-sends both.
        context.setLineDash(dashIntervals == null ? null : new WebPaint.LineDash(dashIntervals, dashOffset));
    }

    /** [offsetX, offsetY, blur, color]. */
    public void setShadow(@NotNull JSONArray shadow) {
        // Missing offsets and blur default to 0.
        context.setShadowOffsetX((float) shadow.optDouble(0, 0.0));
        context.setShadowOffsetY((float) shadow.optDouble(1, 0.0));
        context.setShadowBlur((float) shadow.optDouble(2, 0.0));
        context.setShadow(colorStyle(shadow.optString(3)));
    }

    public void setTextBaseline(@NotNull String baseline) {
        context.setTextBaseline(baseline);
    }

    public void setGlobalAlpha(float alpha) {
        context.setGlobalAlpha(alpha);
    }

    public void setGlobalCompositeOperation(@NotNull String operation) {
        context.setGlobalCompositeOperation(operation);
    }
}
