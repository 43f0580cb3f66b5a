/*
 * Shows an image or an animated GIF inside a host cover. loadCoverData takes the stored url, turns
 * a relative path into a local absolute path through the host's app config, and loads it as a
 * file. ImageFileCallback plays the file if it is a GIF; otherwise it loads the same url again as
 * a bitmap through BitmapLoadCallback, which compresses and displays it. Each outcome updates the
 * view through runOnUiThread and reports the displayed size, or zero on failure, via
 * notifySizeChanged.
 */
package com.syvonix.lib.applet.cover.view

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ImageCompressUtils
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.UrlUtils
import java.io.File

class CoverImageAdapter(context: Context, private val coverImage: HostCoverView) : BaseCover(context, coverImage, coverImage) {

    /**
     * Created on first access, normally when attach calls addContent; FIT_XY stretches the picture
     * to the cover's bounds.
     */
    private val imageView: GifImageView by lazy {
        GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    override fun addContent(contentView: FrameLayout) {
        contentView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun loadCoverData(coverParams: CoverParams) {
        // Reads the url from the stored params, not from the argument; nothing loads when it is
        // null.
        iCover.coverParams.url?.let { url ->
            val host = coverImage.host
            var finalUrl = url
            if (host != null) {
                if (!URLUtil.isNetworkUrl(finalUrl) && !UrlUtils.isLocalFile(finalUrl)) {
                    finalUrl = host.appConfig.getLocalFileAbsolutePath(context, finalUrl)
                }
            }
            ImageLoader.get(context).loadWithReferer(finalUrl, host?.finAppInfo, ImageFileCallback(finalUrl, host))
        }
    }

    /**
     * Only assigns the size fields; callers set the image right after.
     */
    private fun resizeImage(width: Int, height: Int) {
        val lp = imageView.layoutParams
        lp.width = width
        lp.height = height
    }

    /**
     * Collapses the image to zero size, clears any bitmap or GIF and reports 0 by 0 to the cover.
     */
    private fun onLoadFailure(url: String) {
        FLog.d(TAG, "onLoadFailure $url")
        context.runOnUiThread {
            resizeImage(0, 0)
            imageView.setImageBitmap(null)
            imageView.stopGif()
            coverImage.notifySizeChanged(0, 0)
        }
    }

    companion object {
        private const val TAG = "CoverImageAdapter"
    }

    inner class ImageFileCallback(
        private val url: String,
        private val host: Host?
    ) : FileCallback {

        override fun onLoadSuccess(file: File) {
            if (FileUtil.isGif(file.absolutePath)) {
                FLog.d(TAG, "onLoadSuccess $url")
                context.runOnUiThread {
                    resizeImage(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // Drops a still image from an earlier load before the GIF takes over.
                    imageView.setImageBitmap(null)
                    FileUtil.getByte(file)?.let { imageView.setGif(it) }
                    imageView.startGif()
                    coverImage.notifySizeChanged(imageView.getGifWidth(), imageView.getGifHeight())
                }
            } else {
                ImageLoader.get(context).loadWithReferer(url, host?.finAppInfo, BitmapLoadCallback())
            }
        }

        override fun onLoadFailure() {
            this@CoverImageAdapter.onLoadFailure(url)
        }

        inner class BitmapLoadCallback : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                FLog.d(TAG, "onLoadSuccess $url")
                // Only the compression and the posting sit inside the try, so a failure there
                // falls back to the shared failure path. Errors inside the posted block happen
                // later, outside it.
                try {
                    val bitmap = ImageCompressUtils.compressBitmap(r, 26214400)
                    context.runOnUiThread {
                        resizeImage(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        // Stops a GIF left from an earlier load before the still image replaces
                        // it.
                        imageView.stopGif()
                        imageView.setImageBitmap(bitmap)
                        coverImage.notifySizeChanged(bitmap.width, bitmap.height)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    this@CoverImageAdapter.onLoadFailure(url)
                }
            }

            override fun onLoadFailure() {
                this@CoverImageAdapter.onLoadFailure(url)
            }
        }
    }
}
