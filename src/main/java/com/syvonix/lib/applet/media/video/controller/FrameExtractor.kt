/*
 * Extracts one frame at time zero from a video source as a Bitmap, as a function run through
 * `async`. Web URLs are opened with an empty header map and other strings as local paths. The
 * retriever is released even when opening or decoding throws.
 */
package com.syvonix.lib.applet.media.video.controller

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Patterns
import com.syvonix.lib.applet.helper.media.MediaRetrieverHelper
import com.syvonix.lib.applet.utils.UtilsSource

/**
 * The UtilsSource argument is ignored; the result depends only on the source string given at
 * construction.
 */
internal class FrameExtractor(private val source: String) : (UtilsSource) -> Bitmap? {
    override fun invoke(it: UtilsSource): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            if (Patterns.WEB_URL.matcher(source).matches()) {
                retriever.setDataSource(source, mapOf<String, String>())
            } else {
                retriever.setDataSource(source)
            }
            return retriever.getFrameAtTime(0L)
        } finally {
            MediaRetrieverHelper.release(retriever)
        }
    }
}
