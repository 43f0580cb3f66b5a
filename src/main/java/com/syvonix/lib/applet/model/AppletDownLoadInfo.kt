package com.syvonix.lib.applet.model

/** The outcome of downloading one applet ahead of its start. */
data class AppletDownLoadInfo(val appId: String, val isSuccess: Boolean)
