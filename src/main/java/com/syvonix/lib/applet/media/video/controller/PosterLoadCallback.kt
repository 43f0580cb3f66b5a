/*
 * Receives a poster bitmap from the image loader and posts it to the main thread as a
 * PosterRunnable, which calls dispatch to pass it on labelled "poster"; a failed load delivers
 * nothing.
 */
package com.syvonix.lib.applet.media.video.controller

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.utils.MainThreadHandler

internal class PosterLoadCallback(
    owner: PlayerContext,
    private val callback: (Bitmap?, String) -> Unit
) : BitmapCallback {
    override fun onLoadSuccess(r: Bitmap) {
        MainThreadHandler.get().post(PosterRunnable(this, r))
    }

    override fun onLoadFailure() {
        // ignore
    }

    fun dispatch(bitmap: Bitmap?) {
        callback(bitmap, "poster")
    }
}
