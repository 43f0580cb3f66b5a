/*
 * loadImage shows one picture directly, decoding local paths on the caller's thread and downloads
 * on a new thread, and keeps no cache. ImageLoader is the shared, cached path: get() creates one
 * instance on the application context. Each load runs on a pool of three threads, where fetch
 * finds or downloads the file under a name hashed from the URL. For a BitmapCallback the decoded
 * bitmap is also kept in memory under that URL.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.graphics.Bitmap
import android.util.LruCache
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.RefererUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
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
        // The view is touched only on the main thread; a failed request or an unreadable body
        // posts nothing.
        if (bitmap != null) Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
    }
}

/**
 * Loads images by URL (http(s), file:// or a plain path) off the main thread: a downloaded one is
 * kept in a disk cache under the app's cache folder, decoded ones in a memory cache. Callbacks run
 * on the loader's thread.
 */
class ImageLoader private constructor(context: Context) {

    private val cacheDir = File(context.cacheDir, "fin_image_cache")
    /**
     * LruCache without a sizeOf override counts each bitmap as 1, so it holds at most 32 pictures
     * whatever their size.
     */
    private val memoryCache = LruCache<String, Bitmap>(32)
    private val client by lazy { OkHttpClient() }
    /**
     * At most three loads run at once; the rest wait in the pool's queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    /** The file a downloaded image is kept in; a local image is its own file. */
    fun getDiskCacheFile(url: String): File {
        if (!isRemote(url)) return File(url.removePrefix("file://"))
        // The name is the 32-character lowercase hex MD5 of the whole URL, each byte as two digits
        // (a byte of 10 gives "0a"). The same URL always maps to the same file.
        val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray())
        return File(cacheDir, digest.joinToString("") { "%02x".format(it) })
    }

    /**
     * Only the decoded bitmap is dropped; the disk file stays, so the next load decodes it again.
     */
    fun removeMemoryCache(url: String) {
        memoryCache.remove(url)
    }

    fun load(url: String?, callback: ImageLoadCallback<*>) = load(url, null, callback)

    /** Loads as the applet's own calls do: with the applet's Referer. */
    fun loadWithReferer(url: String?, finAppInfo: FinAppInfo?, callback: ImageLoadCallback<*>) =
        load(url, RefererUtils.getReferer(finAppInfo), callback)

    @Suppress("UNCHECKED_CAST")
    private fun load(url: String?, referer: String?, callback: ImageLoadCallback<*>) {
        // A missing URL fails at once, on the caller's thread rather than the pool's.
        if (url.isNullOrBlank()) {
            callback.onLoadFailure()
            return
        }
        executor.execute {
            try {
                val file = fetch(url, referer)
                when (callback) {
                    is FileCallback -> if (file != null) callback.onLoadSuccess(file) else callback.onLoadFailure()
                    is BitmapCallback -> {
                        // This lookup comes after fetch, so the file is found or downloaded first;
                        // a newly decoded bitmap is stored under the URL.
                        val bitmap = memoryCache.get(url)
                            ?: file?.let { BitmapFactory.decodeFile(it.absolutePath) }?.also { memoryCache.put(url, it) }
                        if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
                    }
                    else -> callback.onLoadFailure()
                }
            } catch (e: Exception) {
                // Any exception, network failures included, is logged and reported as one failure.
                FLog.e(TAG, "load $url", e)
                callback.onLoadFailure()
            }
        }
    }

    private fun fetch(url: String, referer: String?): File? {
        val file = getDiskCacheFile(url)
        // A cached file with content is used without any request; a zero-length file counts as
        // missing.
        if (file.isFile && file.length() > 0) return file
        // Reached only for a local path whose file is absent or empty: absent gives null, empty
        // gives the file.
        if (!isRemote(url)) return File(url.removePrefix("file://")).takeIf { it.isFile }
        val request = Request.Builder().url(url).apply {
            if (!referer.isNullOrBlank()) header("Referer", referer)
        }.build()
        client.newCall(request).execute().use { response ->
            val body = response.body()
            // An unsuccessful status or a missing body writes nothing and gives null.
            if (!response.isSuccessful || body == null) return null
            cacheDir.mkdirs()
            val temp = File.createTempFile(file.name, ".tmp", cacheDir)
            temp.outputStream().use { out -> body.byteStream().copyTo(out) }
            // When the rename fails the result is null.
            return if (temp.renameTo(file)) file else null
        }
    }

    private fun isRemote(url: String) = url.startsWith("http://") || url.startsWith("https://")

    companion object {
        private const val TAG = "ImageLoader"

        @Volatile
        private var instance: ImageLoader? = null

        @JvmStatic
        fun get(context: Context): ImageLoader = instance ?: synchronized(this) {
            // The second check inside the lock stops two threads from each creating an instance.
            instance ?: ImageLoader(context.applicationContext).also { instance = it }
        }
    }
}
