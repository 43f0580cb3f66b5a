package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * A running applet's own configuration (its app.json) and where its files are: the unpacked
 * source under its framework version.
 */
class AppConfig(
    val appId: String,
    val finAppletStoreName: String,
    val frameworkVersion: String
) {
    /** The page the applet opens at (app.json's entry page, else its first page). */
    var rootPath: String = ""

    fun getMiniAppSourcePath(context: Context): String =
        StorageUtil.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId).absolutePath

    /** A file of the applet's package as unpacked (a path inside its source folder). */
    fun getMiniAppSourcePendingFile(context: Context, path: String): File =
        File(getMiniAppSourcePath(context), path.removePrefix("/"))
}
