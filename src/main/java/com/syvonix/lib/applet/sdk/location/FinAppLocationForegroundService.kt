/*
 * A foreground service that keeps the process locating. start sends the start intent, and
 * onStartCommand creates the channel on API 26 and up, builds an ongoing notification and promotes
 * the service to the foreground. stop ends it. On API 29 and up it passes the location type, which
 * the service's manifest entry must also declare.
 */
package com.syvonix.lib.applet.sdk.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R

/**
 * Keeps the app's process locating while an applet's background location runs: a foreground
 * service of the location type, with its notification, from start until stop.
 */
class FinAppLocationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForegroundService requires startForeground soon after the start, so this runs on every
     * start command. START_NOT_STICKY keeps the system from recreating the service after it kills
     * the process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists only updates its name, so repeated starts
            // reuse the same channel.
            val channel = NotificationChannel(
                CHANNEL_ID, getString(R.string.fin_applet_location_channel), NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.fin_applet_location_background))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "fin_applet_location"
        /**
         * The same id on every start, so the one notification is replaced rather than duplicated.
         */
        private const val NOTIFICATION_ID = 0x10c

        @JvmStatic
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FinAppLocationForegroundService::class.java))
        }

        @JvmStatic
        fun stop(context: Context) {
            // Stopping the service also removes its foreground notification; it does nothing when
            // the service is not running.
            context.stopService(Intent(context, FinAppLocationForegroundService::class.java))
        }
    }
}
