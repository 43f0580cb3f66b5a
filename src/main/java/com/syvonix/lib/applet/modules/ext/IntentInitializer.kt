package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context

/**
 * The addFlagsIf predicate of an Intent started by [context]: true when it is no Activity, which
 * needs FLAG_ACTIVITY_NEW_TASK to start one.
 */
class IntentInitializer(private val context: Context) : () -> Boolean {
    override fun invoke(): Boolean = context !is Activity
}
