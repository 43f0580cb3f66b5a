package com.syvonix.lib.applet.helper.media

import android.media.MediaMetadataRetriever

/**
 * Releases a MediaMetadataRetriever; a failing release (the retriever may be half set up) is ignored.
 */
object MediaRetrieverHelper {
    @JvmStatic
    fun release(retriever: MediaMetadataRetriever?) {
        try {
            retriever?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
