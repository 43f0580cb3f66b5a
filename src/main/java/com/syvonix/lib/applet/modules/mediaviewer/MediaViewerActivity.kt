/*
 * onCreate reads the list and the start index from the intent, clamps the index and sets a tap
 * handler that moves it on or finishes, and show() draws the counter and starts an asynchronous
 * load for media[index]. Each load remembers the index it was started for, so only the item still
 * on screen gets its bitmap.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

/**
 * Shows the media startMediaViewerActivity hands it ("mediaData", from "index" on): an image, or a
 * video's poster. A tap shows the next item, and closes the viewer after the last one.
 */
class MediaViewerActivity : BaseActivity() {

    private lateinit var mediaView: ImageView
    private lateinit var indexView: TextView
    private var media: List<MediaViewerData> = emptyList()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_media_viewer)
        mediaView = findViewById(R.id.ivMedia)
        indexView = findViewById(R.id.tvIndex)
        mediaView.transitionName = getString(R.string.fin_applet_share_element)
        media = intent.getParcelableArrayListExtra<MediaViewerData>("mediaData").orEmpty()
        // Finishing here also keeps coerceIn below from getting the range 0..-1, which throws.
        if (media.isEmpty()) {
            finish()
            return
        }
        // A start outside the list is clamped: with 3 items, 7 becomes 2 and -1 becomes 0.
        index = intent.getIntExtra("index", 0).coerceIn(0, media.size - 1)
        mediaView.setOnClickListener {
            if (index + 1 < media.size) {
                index++
                show()
            } else {
                finish()
            }
        }
        show()
    }

    private fun show() {
        val item = media[index]
        indexView.text = getString(R.string.fin_applet_media_index, index + 1, media.size)
        // Clears the last item's bitmap so it doesn't stay up while the next one loads.
        mediaView.setImageDrawable(null)
        val url = if (item.type == 2) item.poster else item.url
        val shown = index
        ImageLoader.get(this).load(url, object : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                // Drops a result that arrives after a tap has moved index on, e.g. item 1's bitmap
                // arriving while item 2 is shown, or after the viewer began closing.
                runOnUiThread { if (shown == index && !isFinishing) mediaView.setImageBitmap(r) }
            }

            override fun onLoadFailure() {
            }
        })
    }
}
