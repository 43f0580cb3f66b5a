/*
 * Shows a message as a toast from any context, from a string resource or from text, for the short
 * or the long duration.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.widget.Toast

fun Context.toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.longToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_LONG).show()

fun Context.longToast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
