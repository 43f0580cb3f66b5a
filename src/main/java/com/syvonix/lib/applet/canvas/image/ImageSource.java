/*
 * Anything that can supply a Bitmap, which may be null, plus its size; BitmapSizes reads the size
 * from the bitmap itself.
 */
package com.syvonix.lib.applet.canvas.image;

import android.graphics.Bitmap;

import org.jetbrains.annotations.Nullable;

public interface ImageSource {

    @Nullable
    Bitmap getBitmap();

    int getWidth();

    int getHeight();

    final class BitmapSizes {

        public static int getBitmapWidth(ImageSource source) {
            Bitmap bitmap = source.getBitmap();
            // Without a bitmap, the size is reported as 0.
            return bitmap != null ? bitmap.getWidth() : 0;
        }

        public static int getBitmapHeight(ImageSource source) {
            Bitmap bitmap = source.getBitmap();
            return bitmap != null ? bitmap.getHeight() : 0;
        }
    }

}
