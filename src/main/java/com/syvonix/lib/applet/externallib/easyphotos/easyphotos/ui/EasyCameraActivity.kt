/*
 * Runs one capture round trip. onCreate builds a timestamped target file, exposes it through the
 * app's FileProvider and starts the camera app, and onActivityResult reports the file only if the
 * capture succeeded and wrote data. The target file is the only state, and onSaveInstanceState and
 * onCreate carry its path across recreation so the result can still be matched.
 */
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.syvonix.lib.applet.modules.base.BaseActivity
import java.io.File

/**
 * Takes a photo (or a video when "mediaType" is "VIDEO") for an applet with the device's camera
 * app, in the "outputDir" folder when given, with the front camera when "frontCamera" is set, and
 * returns the file's path as "path"; cancelled, or with no camera app, it returns nothing.
 */
class EasyCameraActivity : BaseActivity() {

    private var photo: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the capture is already under way, so only the path is restored and no
        // second camera is started.
        if (savedInstanceState != null) {
            photo = savedInstanceState.getString("photo")?.let { File(it) }
            return
        }
        val video = intent.getStringExtra("mediaType") == "VIDEO"
        val dir = intent.getStringExtra("outputDir")?.let { File(it) } ?: File(cacheDir, "fin_camera")
        // For example, a video becomes VID_ followed by the current milliseconds and .mp4 in the
        // chosen folder, which is created first if missing.
        val file = File(dir.apply { mkdirs() }, (if (video) "VID_" else "IMG_") + System.currentTimeMillis() + (if (video) ".mp4" else ".jpg"))
        val uri = FileProvider.getUriForFile(this, "$packageName.applet.fileprovider", file)
        val capture = Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .putExtra("android.intent.extras.CAMERA_FACING", if (intent.getBooleanExtra("frontCamera", false)) 1 else 0)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (capture.resolveActivity(packageManager) == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        photo = file
        startActivityForResult(capture, REQUEST_CAPTURE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photo", photo?.absolutePath)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = photo
        // A zero-length file counts as cancelled, for example when the camera app returns OK
        // without having written anything.
        if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK && file != null && file.length() > 0) {
            setResult(Activity.RESULT_OK, Intent().putExtra("path", file.absolutePath))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 1
    }
}
