package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

/**
 * Shows the picture at url (http(s), file:// or a plain path) in imageView; a picture that
 * cannot be read leaves the view as it is.
 */
fun loadImage(context: Context, imageView: ImageView, url: String?) {
    if (url.isNullOrBlank()) return
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
        BitmapFactory.decodeFile(url.removePrefix("file://"))?.let { imageView.setImageBitmap(it) }
        return
    }
    thread {
        val bitmap = try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
                .use { response -> response.body()?.byteStream()?.let { BitmapFactory.decodeStream(it) } }
        } catch (e: Exception) {
            null
        }
        if (bitmap != null) Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
    }
}
