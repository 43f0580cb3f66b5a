package com.syvonix.lib.applet.model

import android.net.Uri

/** A file the user chose or took: its URI and, where known, its path on disk. */
data class FileInfo(val uri: Uri?, val path: String?)
