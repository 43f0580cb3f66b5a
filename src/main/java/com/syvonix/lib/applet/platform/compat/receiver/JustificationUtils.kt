package com.syvonix.lib.applet.platform.compat.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi

/**
 * Receiver registration for Android 13 (API 33) on, which asks for an export flag: the receiver
 * stays exported, as a registration without the flag was before.
 */
object JustificationUtils {
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun registerReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        broadcastPermission: String?,
        scheduler: Handler?
    ): Intent? = context.registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_EXPORTED)
}
