package com.syvonix.lib.applet.sdk.api

/** The applet folder a finfile:// path names: the user's files, the temporary files or the stored files. */
enum class FinFilePathType {
    USR,
    TMP,
    STORE
}
