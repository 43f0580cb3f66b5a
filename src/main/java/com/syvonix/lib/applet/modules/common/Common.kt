@file:JvmName("CommonKt")

package com.syvonix.lib.applet.modules.common

import android.os.Build
import com.google.gson.Gson

/**
 * The SDK's shared Gson.
 */
val gSon: Gson by lazy { Gson() }

/**
 * The Android release, e.g. "14".
 */
fun getAndroidSystemVersion(): String = Build.VERSION.RELEASE ?: ""

/**
 * The permission that guards the SDK's own broadcasts (declared in the manifest, signature level):
 * receivers registered with it hear only this app.
 */
fun android.content.Context.broadcastPermission(): String = "$packageName.permission.FIN_APPLET_BROADCAST"
