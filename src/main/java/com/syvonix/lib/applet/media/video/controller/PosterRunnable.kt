/*
 * Delivers one loaded poster bitmap to its PosterLoadCallback's dispatch when run.
 */
package com.syvonix.lib.applet.media.video.controller

import android.graphics.Bitmap

internal class PosterRunnable(
    private val loader: PosterLoadCallback,
    private val bitmap: Bitmap
) : Runnable {
    override fun run() {
        loader.dispatch(bitmap)
    }
}
