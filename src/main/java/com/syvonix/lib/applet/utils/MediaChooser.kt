package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/** Opens the device's picker for images (or the given MIME type), one or several. */
object MediaChooser {

    /** onFail runs when no app can pick; else the result comes back with requestCode. */
    @JvmStatic
    fun chooseMedia(activity: Activity, multiple: Boolean, requestCode: Int, mimeType: String?, onFail: () -> Unit) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType(mimeType ?: "image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            onFail()
        }
    }
}
