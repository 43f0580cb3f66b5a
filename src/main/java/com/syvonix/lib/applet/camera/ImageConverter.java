/*
 * Converts an android.media.Image in RGBA_8888 format into plain pixel data. It can copy into a
 * byte array of RGBA quads, into an int array of ARGB pixels, or into a Bitmap. Every entry point
 * first rejects other formats, then reads only plane 0. Each one skips the per-pixel and per-row
 * padding that the plane's pixelStride and rowStride describe, so the output is tightly packed at
 * width × height.
 */
package com.syvonix.lib.applet.camera;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ImageConverter {
    /**
     * 将[Image]中的rgb信息输出到[result]
     *
     * @param cache 如果[cache]为null，将创建一个[image]中[Image.Plane.getBuffer]的大小的cache.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static final void copyRgbaBuffer(@NotNull Image $this$filterData, @NotNull byte[] result, @Nullable byte[] cache) {
        Intrinsics.checkNotNullParameter((Object) $this$filterData, "$this$filterData");
        Intrinsics.checkNotNullParameter((Object) result, "result");
        checkRgbaFormat($this$filterData);
        // The array length must equal exactly width*height*4; both a shorter and a longer array
        // are rejected, despite the "<" in the message.
        if (result.length != $this$filterData.getWidth() * $this$filterData.getHeight() * 4) {
            throw new IllegalArgumentException("result.size < width * height * 4");
        }
        int width = $this$filterData.getWidth();
        int height = $this$filterData.getHeight();
        Image.Plane plane = $this$filterData.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(plane, "plane");
        ByteBuffer buffer = plane.getBuffer();
        Image.Plane it = $this$filterData.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(it, "planes[0]");
        int pixelStride = it.getPixelStride();
        Image.Plane it2 = $this$filterData.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(it2, "planes[0]");
        int rowStride = it2.getRowStride();
        // Bytes to skip at the end of each row. For example, rowStride 4160, pixelStride 4 and
        // width 1000 give 4160 - 4000 = 160.
        int rowPadding = rowStride - pixelStride * width;
        // A caller-supplied cache lets repeated frames reuse one array; it must hold at least the
        // buffer's limit, and is allocated fresh when null.
        if (cache != null) {
            if (cache.length < buffer.limit()) {
                throw new IllegalArgumentException("cache.size < buffer.limit");
            }
        } else {
            cache = new byte[buffer.limit()];
        }
        // Copies from the buffer's current position and advances it, so the plane buffer is
        // consumed by this read.
        buffer.get(cache, 0, buffer.remaining());
        int bufIdx = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Four output bytes per pixel in row-major order, so pixel (x, y) starts at (x +
                // y*width)*4 with no padding.
                int i = (x + y * width) * 4;
                result[i] = cache[bufIdx];
                result[i + 1] = cache[bufIdx + 1];
                result[i + 2] = cache[bufIdx + 2];
                result[i + 3] = cache[bufIdx + 3];
                // Source index moves by pixelStride per pixel and by rowPadding after each row,
                // matching the plane's memory layout.
                bufIdx += pixelStride;
            }
            bufIdx += rowPadding;
        }
        return;
    }

    @NotNull
    public static final Bitmap toBitmap(@NotNull Image $this$toBitmap) {
        Intrinsics.checkNotNullParameter((Object) $this$toBitmap, "$this$toBitmap");
        checkRgbaFormat($this$toBitmap);
        Image.Plane plane = $this$toBitmap.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(plane, "plane");
        ByteBuffer buffer = plane.getBuffer();
        Image.Plane it = $this$toBitmap.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(it, "planes[0]");
        int pixelStride = it.getPixelStride();
        Image.Plane it2 = $this$toBitmap.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(it2, "planes[0]");
        int rowPadding = it2.getRowStride() - $this$toBitmap.getWidth() * pixelStride;
        // The intermediate bitmap is widened to cover the row padding so the raw buffer fits row
        // by row. With the numbers above, 160/4 = 40 extra pixels give width 1040.
        Bitmap bitmap = Bitmap.createBitmap($this$toBitmap.getWidth() + (int) ((float) rowPadding / (float) pixelStride), $this$toBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // Crops the padded bitmap back to the image's real width and height; the padded copy is
        // recycled right after because only the crop is returned.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, $this$toBitmap.getWidth(), $this$toBitmap.getHeight());
        bitmap.recycle();
        Intrinsics.checkNotNullExpressionValue(result, "result");
        return result;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static final void toArgbPixels(@NotNull Image $this$getArgbPixels, @NotNull int[] pixels, @Nullable byte[] cache) {
        Intrinsics.checkNotNullParameter((Object) $this$getArgbPixels, "$this$getArgbPixels");
        Intrinsics.checkNotNullParameter((Object) pixels, "pixels");
        checkRgbaFormat($this$getArgbPixels);
        // Needs exactly one int per pixel; any other length throws.
        if (pixels.length != $this$getArgbPixels.getWidth() * $this$getArgbPixels.getHeight()) {
            throw new IllegalArgumentException("pixels.size < width * height");
        }
        int width = $this$getArgbPixels.getWidth();
        int height = $this$getArgbPixels.getHeight();
        Image.Plane plane = $this$getArgbPixels.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(plane, "plane");
        ByteBuffer buffer = plane.getBuffer();
        Image.Plane it = $this$getArgbPixels.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(it, "planes[0]");
        int pixelStride = it.getPixelStride();
        Image.Plane it2 = $this$getArgbPixels.getPlanes()[0];
        Intrinsics.checkNotNullExpressionValue(it2, "planes[0]");
        int rowStride = it2.getRowStride();
        int rowPadding = rowStride - pixelStride * width;
        if (cache != null) {
            if (cache.length < buffer.limit()) {
                throw new IllegalArgumentException("cache.size < buffer.limit");
            }
        } else {
            cache = new byte[buffer.limit()];
        }

        buffer.get(cache, 0, buffer.remaining());
        int bufIdx = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Packs the RGBA bytes into one ARGB int, masking with 255 so negative bytes do
                // not sign-extend. R=0x12, G=0x34, B=0x56, A=0xFF gives 0xFF123456.
                pixels[x + y * width] = ((int) cache[bufIdx] & 255) << 16 | 0 | ((int) cache[bufIdx + 1] & 255) << 8 | ((int) cache[bufIdx + 2] & 255) | ((int) cache[bufIdx + 3] & 255) << 24;
                bufIdx += pixelStride;
            }
            bufIdx += rowPadding;
        }
        return;
    }

    /**
     * Shared guard for all three conversions; anything but PixelFormat.RGBA_8888 throws
     * IllegalArgumentException.
     */
    private static final void checkRgbaFormat(@NotNull Image $this$checkRgbaFormat) {
        if ($this$checkRgbaFormat.getFormat() != PixelFormat.RGBA_8888) {
            throw new IllegalArgumentException("The image format is not PixelFormat.RGBA_8888");
        }
    }
}
