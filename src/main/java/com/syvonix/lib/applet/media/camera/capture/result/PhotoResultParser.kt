package com.syvonix.lib.applet.media.camera.capture.result

import android.content.Intent
import java.io.File

/** Reads the camera screen's result: the file it saved ("path"), or null when there is none. */
object PhotoResultParser {

    @JvmStatic
    fun parse(data: Intent?): File? {
        val path = data?.getStringExtra("path")
        if (path.isNullOrEmpty()) {
            return null
        }
        return File(path).takeIf { it.isFile }
    }
}
