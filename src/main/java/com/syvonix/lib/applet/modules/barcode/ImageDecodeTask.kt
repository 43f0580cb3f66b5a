/*
 * Turns a content URI into a bitmap, turns its pixels into a luminance source and hands that to
 * the given decoder. The handler is told on the main thread.
 */
package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.journeyapps.barcodescanner.Decoder
import java.lang.ref.WeakReference

/**
 * Decodes the code in a picked image off the main thread; the handler gets 1004 with the result,
 * or 1003 when the image cannot be read or holds no code.
 */
@Suppress("DEPRECATION")
class ImageDecodeTask(
    activity: Activity,
    private val uri: Uri?,
    private val decoder: Decoder,
    private val handler: Handler
) : AsyncTask<Void, Void, Result?>() {

    /**
     * Held weakly so a pending decode does not keep a closed activity alive; a cleared reference
     * ends as 1003.
     */
    private val activityRef = WeakReference(activity)

    override fun doInBackground(vararg params: Void?): Result? {
        val activity = activityRef.get() ?: return null
        val uri = uri ?: return null
        val bitmap = try {
            // A missing or undecodable image makes the resolver or decodeStream yield null, which
            // ends as 1003.
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        // One int per pixel: a 1000×800 picture needs 800,000 entries, about 3.2 MB.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return decoder.decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    }

    override fun onPostExecute(result: Result?) {
        if (result != null) {
            handler.obtainMessage(1004, result).sendToTarget()
        } else {
            handler.obtainMessage(1003).sendToTarget()
        }
    }
}
