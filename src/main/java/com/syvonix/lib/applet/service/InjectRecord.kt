package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

/**
 * Scripts handed to window.injectHtml under one callback id, and who waits for them to load.
 */
data class InjectRecord(
    val callbackId: String,
    val packageJss: List<String>,
    val callback: ValueCallback<String?>
)
