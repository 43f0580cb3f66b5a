package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import java.io.File

/** Told once whether ImageLoader could load an image; called on the loader's thread. */
interface ImageLoadCallback<T> {
    fun onLoadSuccess(r: T)

    fun onLoadFailure()
}

/** Gets the image decoded. */
interface BitmapCallback : ImageLoadCallback<Bitmap>

/** Gets the image's file in the disk cache. */
interface FileCallback : ImageLoadCallback<File>
