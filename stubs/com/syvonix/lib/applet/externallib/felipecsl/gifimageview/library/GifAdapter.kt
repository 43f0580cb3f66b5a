// Stands in for the GIF view library's GifAdapter: decodes GIF bytes with Android's Movie and
// hands each frame, drawn into a Bitmap, to the listener while started.
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Movie
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * While started, a new Bitmap is drawn every 16 ms on the main looper, at the time since start()
 * wrapped by the movie's duration. Bytes that Movie cannot decode into a sized movie are shown as
 * one still Bitmap, and start() does nothing for those.
 */
class GifAdapter {

    interface BitmapListener {
        fun onFrameAvailable(bitmap: Bitmap?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: BitmapListener? = null
    private var movie: Movie? = null
    private var still: Bitmap? = null
    private var startTime = 0L
    private var running = false

    private val frameTask = object : Runnable {
        override fun run() {
            if (!running) return
            listener?.onFrameAvailable(drawFrame())
            handler.postDelayed(this, 16)
        }
    }

    fun setBitmapListener(listener: BitmapListener) {
        this.listener = listener
    }

    fun setBytes(bytes: ByteArray) {
        movie = Movie.decodeByteArray(bytes, 0, bytes.size)?.takeIf { it.width() > 0 && it.height() > 0 }
        still = if (movie == null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
        listener?.onFrameAvailable(drawFrame())
    }

    private fun drawFrame(): Bitmap? {
        val m = movie ?: return still
        val bitmap = Bitmap.createBitmap(m.width(), m.height(), Bitmap.Config.ARGB_8888)
        val duration = m.duration()
        m.setTime(if (duration > 0) ((SystemClock.uptimeMillis() - startTime) % duration).toInt() else 0)
        m.draw(Canvas(bitmap), 0f, 0f)
        return bitmap
    }

    fun start() {
        if (running || movie == null) return
        running = true
        startTime = SystemClock.uptimeMillis()
        handler.post(frameTask)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(frameTask)
    }

    fun getGifWidth(): Int = movie?.width() ?: still?.width ?: 0

    fun getGifHeight(): Int = movie?.height() ?: still?.height ?: 0

    fun release() {
        stop()
        movie = null
        still = null
    }
}
