package com.syvonix.lib.applet.utils

/**
 * Hears a transfer: how many bytes of how many are done, and the bytes of each chunk read with
 * the speed so far (bytes per second). A listener overrides the one it needs.
 */
interface ProgressListener {

    fun onProgress(progress: Long, total: Long, done: Boolean) {
    }

    fun onProgress(bytes: ByteArray?, downloadSpeed: Long, isLastChunk: Boolean) {
    }
}
