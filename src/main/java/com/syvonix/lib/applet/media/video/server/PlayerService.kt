/*
 * Android service that hosts the video player binder and can hold the process in the foreground
 * with a generic notification. The static start method asks for notification permission when both
 * the device and the target SDK are 33 or above, checks the declared foreground-service
 * permissions, and then starts the service. startNormalForeground posts the generic notification
 * only when isEmbedVideoPlayerWording is set, and destroyNormalForeground removes it.
 * AppPlayerManager posts its own media notification and calls destroyNormalForeground when that
 * notification is hidden.
 */
package com.syvonix.lib.applet.media.video.server

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.isPermissionDeclared
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.page.view.CompatUtils

internal open class PlayerService : Service() {
    private var isLogEnable: Boolean = false
    /**
     * Set from the "isEmbedVideoPlayerWording" extra in onBind or onStartCommand. While it is
     * false, startNormalForeground posts nothing.
     */
    private var isEmbedVideoPlayerWording = false
    private var normalNotification: Notification? = null
    /**
     * True only while the generic notification is posted, so destroyNormalForeground calls
     * stopForeground only in that case.
     */
    private var startNormalForeground = false

    companion object {
        private const val TAG = "PlayerService"
        private const val NOTIFICATION_ID = 10001
        private const val NOTIFICATION_CHANNEL_ID = "media"
        private const val NOTIFICATION_CHANNEL_NAME = "media"

        val foregroundService: Class<*>
            get() = PlayerService::class.java

        fun start(activity: Activity, isEmbedVideoPlayer: Boolean) {
            val targetSdkVersion = activity.applicationInfo.targetSdkVersion
            // True only when both the app target and the running device are at API 33 or above,
            // the level where POST_NOTIFICATIONS is a runtime permission.
            val needPermission = targetSdkVersion >= Build.VERSION_CODES.TIRAMISU &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            val startBlock = block@{
                val intent = Intent(activity, foregroundService)
                intent.putExtra("isEmbedVideoPlayerWording", isEmbedVideoPlayer)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (targetSdkVersion >= Build.VERSION_CODES.P) {
                            // On P and later, with a P-or-later target, a missing
                            // FOREGROUND_SERVICE declaration is logged and the start is skipped.
                            // On 34 and later, with a 34-or-later target,
                            // FOREGROUND_SERVICE_MEDIA_PLAYBACK must also be declared.
                            if (!activity.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE)) {
                                FLog.e(TAG, "PlayerService need uses-permission:android.permission.FOREGROUND_SERVICE")
                                return@block
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                                targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                if (!activity.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)) {
                                    FLog.e(TAG, "PlayerService need uses-permission:android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")
                                    return@block
                                }
                            }
                        }
                        // Exceptions from starting the service are caught and printed, so this
                        // method never throws for a failed start.
                        try {
                            activity.startForegroundService(intent)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            activity.startForegroundService(intent)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    try {
                        activity.startService(intent)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            if (!needPermission) {
                startBlock.invoke()
            } else {
                // All three outcomes still start the service; a denial is only logged, and only
                // the notification may then not appear.
                askForPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)
                    .onGranted { startBlock.invoke() }
                    .onDenied {
                        FLog.d(TAG, "user not granted permission POST_NOTIFICATIONS")
                        startBlock.invoke()
                    }
                    .onDisallowByApplet {
                        FLog.d(TAG, "applet not granted permission POST_NOTIFICATIONS")
                        startBlock.invoke()
                    }
                    .go()
            }
        }
    }

    /**
     * Builds the generic low-importance, silent notification that both startNormalForeground and
     * the workaround in onStartCommand use.
     */
    private fun createNotification(): Notification {
        val notificationBuilder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            mChannel.setSound(null, null)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
            notificationBuilder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else {
            notificationBuilder = Notification.Builder(this)
            // Before O there are no channels, so priority and silence are set on the builder
            // itself.
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT)
            notificationBuilder.setSound(null)
        }

        val text = getString(R.string.fin_applet_media_notification_text)
        notificationBuilder.setSmallIcon(R.drawable.fin_applet_notification_logo)
        notificationBuilder.setContentText(text)
        notificationBuilder.setShowWhen(true)
        return notificationBuilder.build()
    }

    private fun logD(msg: String) {
        if (isLogEnable) {
            Log.d(TAG, msg)
        }
    }

    /**
     * Each bind returns a new PlayerBinder, so its app managers belong to that binder. The extras
     * read here overwrite the values set by onStartCommand.
     */
    override fun onBind(intent: Intent): IBinder {
        isEmbedVideoPlayerWording = intent.getBooleanExtra("isEmbedVideoPlayerWording", false)
        isLogEnable = intent.getBooleanExtra("isLogEnable", false)
        logD("onBind isEmbedVideoPlayerWording：$isEmbedVideoPlayerWording")
        return PlayerBinder(this)
    }

    /**
     * Posts only after onBind or onStartCommand has set isEmbedVideoPlayerWording. The flag makes repeated calls
     * post once until destroyNormalForeground.
     */
    fun startNormalForeground() {
        if (!isEmbedVideoPlayerWording) {
            return
        }

        if (startNormalForeground) {
            return
        }

        startNormalForeground = true

        // normal foreground notification
        logD("startNormalForeground")
        val notification = createNotification()
        normalNotification = notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatUtils.startForegroundDefault(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    fun destroyNormalForeground() {
        Log.d(TAG, "destroyNormalForeground()")
        if (startNormalForeground) {
            // stopForeground(true) also removes the notification from the shade.
            stopForeground(true)
        }
        startNormalForeground = false
        normalNotification = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logD("onStartCommand")
        if (intent != null) {
            // The current value is used as the default, so an intent without the extra keeps the
            // earlier setting.
            isEmbedVideoPlayerWording = intent.getBooleanExtra("isEmbedVideoPlayerWording", isEmbedVideoPlayerWording)
        }
        startNormalForeground()
        if (intent != null && !startNormalForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A start through startForegroundService must enter the foreground; it is left again
            // at once when no normal notification is wanted.
            val notification = createNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CompatUtils.startForegroundDefault(this, notification)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            // Example: if the flag is false, startNormalForeground returns early and the flag
            // stays false, so the service enters the foreground and leaves it right away.
            stopForeground(true)
        }
        // With START_STICKY the system may recreate the service with a null intent. In that case
        // the extra is not read and the foreground workaround is skipped.
        return START_STICKY
    }

    override fun onDestroy() {
        logD("onDestroy")
        // Clears any generic notification that is still posted before the service goes away.
        destroyNormalForeground()
        super.onDestroy()
    }
}
