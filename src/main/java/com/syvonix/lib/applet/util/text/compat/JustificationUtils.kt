package com.syvonix.lib.applet.util.text.compat

import android.os.Build
import android.text.StaticLayout
import androidx.annotation.RequiresApi

/**
 * Text justification for StaticLayout builders, which Android has from 8.0 (API 26) on.
 */
object JustificationUtils {
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun setJustificationMode(builder: StaticLayout.Builder, justificationMode: Int) {
        builder.setJustificationMode(justificationMode)
    }
}
