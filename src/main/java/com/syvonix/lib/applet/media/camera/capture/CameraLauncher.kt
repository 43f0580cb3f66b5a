package com.syvonix.lib.applet.media.camera.capture

import android.app.Activity
import com.syvonix.lib.applet.main.createEasyCameraIntent

/**
 * Starts the SDK's camera screen for an applet's photo (mediaType "IMAGE") or video ("VIDEO"),
 * saved in outputDir and taken with the front camera when frontCamera is set. The result comes
 * back to the activity with the request code; PhotoResultParser reads it.
 */
class CameraLauncher(private val activity: Activity) {

    var mediaType: String = "IMAGE"

    var frontCamera: Boolean = false

    var outputDir: String? = null

    fun start(appId: String, requestCode: Int) {
        val intent = createEasyCameraIntent(activity, appId)
            .putExtra(EXTRA_MEDIA_TYPE, mediaType)
            .putExtra(EXTRA_FRONT_CAMERA, frontCamera)
            .putExtra(EXTRA_OUTPUT_DIR, outputDir)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        const val EXTRA_MEDIA_TYPE = "mediaType"
        const val EXTRA_FRONT_CAMERA = "frontCamera"
        const val EXTRA_OUTPUT_DIR = "outputDir"
    }
}
