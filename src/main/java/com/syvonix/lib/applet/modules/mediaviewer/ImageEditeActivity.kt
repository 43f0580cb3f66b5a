/*
 * Reads the picture at "filePath", crops it when asked, and shows it. The bitmap field carries the
 * edited picture from onCreate to confirm, which writes it as JPEG at quality 90.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import java.io.File

/**
 * Edits an image for the applet: with "fixedCrop" it is cut around its centre to "imgCropScale"
 * (width:height). Confirming writes the result into "imgFileCacheDir" and returns its path as
 * "tempFilePath"; cancelling returns nothing.
 */
class ImageEditeActivity : BaseActivity() {

    /**
     * Set once in onCreate before either button can be pressed.
     */
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_image_edite)
        val filePath = intent.getStringExtra("filePath")
        val source = filePath?.let { BitmapFactory.decodeFile(it) }
        // A missing extra or an undecodable file cancels before any view is bound.
        if (source == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        val edited = if (intent.getStringExtra("imgEditeMode") == "fixedCrop") {
            // A missing scale crops to a square.
            crop(source, intent.getStringExtra("imgCropScale") ?: "1:1")
        } else {
            source
        }
        bitmap = edited
        findViewById<ImageView>(R.id.ivImage).setImageBitmap(edited)
        findViewById<android.view.View>(R.id.btnCancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<android.view.View>(R.id.btnConfirm).setOnClickListener { confirm() }
    }

    private fun confirm() {
        val dir = File(intent.getStringExtra("imgFileCacheDir") ?: cacheDir.absolutePath)
        dir.mkdirs()
        // The name carries the current milliseconds, so confirms made in different milliseconds
        // write different files.
        val file = File(dir, "edit_" + System.currentTimeMillis() + ".jpg")
        file.outputStream().use { bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra("tempFilePath", file.absolutePath))
        finish()
    }

    private fun crop(source: Bitmap, scale: String): Bitmap {
        val parts = scale.split(":").mapNotNull { it.trim().toIntOrNull() }
        // A malformed scale such as "4:" or "0:3" leaves the picture whole.
        if (parts.size != 2 || parts[0] <= 0 || parts[1] <= 0) return source
        val ratio = parts[0].toFloat() / parts[1]
        var width = source.width
        // The crop starts from full width and falls back to full height. For example, 1000x800 at
        // 16:9 gives 1000/1.78, so 562 high, which fits. At 1:1 the height would be 1000, which is
        // over 800, so the crop becomes 800x800.
        var height = (width / ratio).toInt()
        if (height > source.height) {
            height = source.height
            width = (height * ratio).toInt()
        }
        // Halving the leftover centres the crop: 1000x562 in 1000x800 starts at (0, 119), and
        // 800x800 starts at (100, 0).
        return Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
    }

    companion object {
        /** The crop scales a fixed crop accepts. */
        @JvmField
        val supportFixedSize = listOf("16:9", "4:3", "1:1", "3:4", "9:16")
    }
}
