package com.syvonix.lib.applet.canvas;

import android.content.Context;
import android.graphics.Canvas;

import com.syvonix.lib.applet.canvas.context.CanvasContext;
import com.syvonix.lib.applet.utils.Size2;
import com.syvonix.lib.applet.utils.SizeF;

import org.jetbrains.annotations.NotNull;

/**
 * A drawing surface that has both a physical pixel size and a logical size.
 */
public interface CanvasHost {

    @NotNull Size2 getPhysicalSize();

    // 获取Canvas对应的逻辑尺寸
    @NotNull
    SizeF getLogicSize();

    @NotNull
    String getCanvasId();

    @NotNull
    Canvas getAndroidCanvas();

    @NotNull
    Context getAndroidContext();

    int getScreenType();

    // 物理像素与逻辑像素的比值. i.e. 物理像素 = 逻辑像素 * density
    float getDensityX();

    // 同[getDensityX]
    float getDensityY();

    void release();

    void resize(float width, float height);

    boolean isAttached();

    @NotNull
    CanvasContext getCanvasContext();

    final class CanvasDensity {
        public static float computeDensityX(CanvasHost host) {
            // Physical width over logical width; 1080 over 360 gives 3.0, and a zero logical width
            // gives a float Infinity or NaN, not an exception.
            return (float) host.getPhysicalSize().getWidth() / host.getLogicSize().getWidth();
        }

        public static float computeDensityY(CanvasHost host) {
            return (float) host.getPhysicalSize().getHeight() / host.getLogicSize().getHeight();
        }
    }

    final class Holder {
        static final Holder INSTANCE = new Holder();

        private Holder() {
        }
    }
}
