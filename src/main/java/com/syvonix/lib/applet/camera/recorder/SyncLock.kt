package com.syvonix.lib.applet.camera.recorder

import android.media.MediaFormat

/**
 * Lets the audio and the video encoder share one muxer: the muxer starts once both have added their
 * track, and an encoder's samples wait until it has. An encoder that ends before the muxer started
 * cancels the wait, so the other one does not wait for a track that never comes.
 */
internal class SyncLock {

    private val lock = Object()
    private var tracks = 0
    private var started = false
    private var cancelled = false
    private var startNanos = System.nanoTime()

    /** Ready for a new recording: no tracks, and timestamps counted from now. */
    fun reset() = synchronized(lock) {
        tracks = 0
        started = false
        cancelled = false
        startNanos = System.nanoTime()
    }

    /**
     * Adds the encoder's track and waits until the other encoder has added its own; the track's
     * index, or -1 when the recording ended before the muxer started.
     */
    fun addTrack(muxer: Muxer, format: MediaFormat): Int = synchronized(lock) {
        if (cancelled) {
            return -1
        }
        val index = muxer.addTrack(format)
        tracks++
        if (tracks == 2) {
            muxer.start()
            started = true
            lock.notifyAll()
        }
        while (!started && !cancelled) {
            lock.wait()
        }
        if (started) index else -1
    }

    fun cancel() = synchronized(lock) {
        cancelled = true
        lock.notifyAll()
    }

    /** Microseconds since [reset], the presentation time of a frame taken now. */
    fun timeUs(): Long = (System.nanoTime() - startNanos) / 1000
}
