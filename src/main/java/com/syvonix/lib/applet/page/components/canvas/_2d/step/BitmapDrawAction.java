/*
 * Draw action that owns an optional bitmap. onDraw hands it to the subclass's onDrawBitmap only
 * while it is non-null and not recycled. onRecycle frees it and clears the field, so later draws
 * do nothing until setBitmap supplies another.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public abstract class BitmapDrawAction implements OnDrawAction {
    @Nullable
    private Bitmap bitmap;

    public BitmapDrawAction(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public abstract void onDrawBitmap(@NotNull Canvas canvas, @NotNull Bitmap bitmap);

    @Nullable
    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    @Override
    public void onDraw(@NotNull Canvas canvas, @NotNull MyPaint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(paint, "paint");
        Bitmap current = this.bitmap;
        // A null or already recycled bitmap is skipped silently, because drawing a recycled bitmap
        // throws.
        if (current != null && !current.isRecycled()) {
            Bitmap toDraw = this.bitmap;
            if (toDraw != null) {
                onDrawBitmap(canvas, toDraw);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    @Override
    public void onRecycle() {
        Bitmap current = this.bitmap;
        // If the bitmap was already recycled, the field keeps it, and onDraw keeps skipping it.
        if (current != null && !current.isRecycled()) {
            current.recycle();
            this.bitmap = null;
        }
    }

    /**
     * Replaces the reference without recycling the previous bitmap.
     */
    public final void setBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
