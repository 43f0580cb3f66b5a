/*
 * Declares a 2D drawing surface shaped after the HTML canvas 2D context. It adds path building,
 * transforms, clipping, save and restore, image and pixel copies, and text drawing and measuring
 * to the paint state inherited from WebPaint. executeJson takes one command as a JSONObject,
 * returns a string or null, and may throw JSONException.
 */
package com.syvonix.lib.applet.canvas.context;

import com.syvonix.lib.applet.canvas.font.TextMetrics;
import com.syvonix.lib.applet.canvas.font.WebPaint;
import com.syvonix.lib.applet.canvas.image.ImageSource;
import com.syvonix.lib.applet.canvas.image.PixelBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public interface CanvasContext extends WebPaint {

    void beginPath();

    void closePath();

    void moveTo(float x, float y);

    void lineTo(float x, float y);

    void arcTo(float x1, float y1, float x2, float y2);

    void quadraticCurveTo(float x, float y);

    void fill();

    void stroke();

    void rect(float x, float y, float width, float height);

    void translate(float x, float y);

    void drawArc(float x, float y, float radius, float start, float end);

    void drawEllipse(float x, float y, float radiusX, float radiusY, float rotation, boolean anticlockwise);

    void clearRect(float x, float y, float width, float height);

    void fillRectangle(float x, float y, float width, float height);

    void strokeRect(float x, float y, float width, float height);

    void clip();

    void restore();

    void save();

    /**
     * The six values follow the canvas matrix order a to f: scaleX, skewY, skewX, scaleY, then the
     * two translations.
     */
    void setTransform(float scaleX, float skewY, float skewX, float scaleY, float translateX, float translateY);

    void setLineWidth2(float width);

    void transform(float scaleX, float skewY, float skewX, float scaleY, float translateX, float translateY);

    void setTransformMatrix(float scaleX, float skewY, float skewX, float scaleY, float translateX, float translateY);

    void reset();

    /**
     * The four ints after the image describe the source rectangle and the last four describe the
     * destination rectangle.
     */
    void drawImage(@NotNull ImageSource image, int sx, int sy, int sWidth, int sHeight, int dx, int dy, int dWidth, int dHeight);

    void putImageData(@NotNull PixelBuffer data, int dx, int dy, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight);

    @NotNull
    PixelBuffer createImageData(int sw, int sh, int sx, int sy);

    void strokeText(@NotNull String text, float x, float y);

    void fillText(@NotNull String text, float x, float y);

    @NotNull
    TextMetrics measureText(@NotNull String text);

    @Nullable
    String executeJson(@NotNull JSONObject json) throws JSONException;
}
