/*
 * Keeps the media players for one app id inside PlayerService and drives one foreground media
 * notification that has a play/pause button. getIPlayer creates or reuses a MediaPlayerProxy for
 * each page id and player id pair. The proxies call showNotify, updateNotify and hideNotify to
 * publish their state. Each button tap sends a broadcast carrying a code, and the inner receiver
 * turns it into pause, start or restart on the proxy being shown; the receiver is registered only
 * while a notification is up. The manager removes itself from the binder when its last player is
 * removed, or when age reaches 15, in which case it first releases every player.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.page.view.CompatUtils
import java.util.LinkedList

internal class AppPlayerManager(private val binder: PlayerBinder, private val appId: String) {

    companion object {
        private const val TAG = "AppPlayerManager"
        private const val KEY_CODE = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val CODE_PAUSE = 1
        private const val CODE_PLAY = 2
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
    }

    private val service: PlayerService = binder.service
    /**
     * Raised by ageIncrease and lowered by ageDecrease. At 15 or more, one increase releases all
     * players and drops this manager; for example, one increase from 14 reaches 15 and triggers
     * the release.
     */
    @Volatile
    private var age: Int = 0
    /**
     * Lookup is a linear scan on pageId and playerId, and getIPlayer adds only when no match
     * exists, so each pair maps to at most one entry.
     */
    private val players: LinkedList<IPlayer> = LinkedList()

    // notification
    private val notificationChannelId = "Media"
    private val notificationChannelName = "Media"
    /**
     * Both intents use the same action and differ only in the KEY_CODE extra. The receiver reads
     * that extra with a default of 0, which matches neither code, so an intent without the extra
     * does nothing.
     */
    private val pauseIt = Intent(ACTION_REMOTE_CONTROL).putExtra(KEY_CODE, CODE_PAUSE)
    private val playIt = Intent(ACTION_REMOTE_CONTROL).putExtra(KEY_CODE, CODE_PLAY)
    /**
     * Intents that differ only in extras resolve to the same PendingIntent, so the request codes
     * 100 and 101 keep pause and play apart; otherwise FLAG_UPDATE_CURRENT would overwrite one
     * extra with the other.
     */
    private val pendingPauseIt: PendingIntent =
        PendingIntent.getBroadcast(service, 100, pauseIt, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    private val pendingPlayIt: PendingIntent =
        PendingIntent.getBroadcast(service, 101, playIt, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    private val actionPause = Notification.Action(
        R.drawable.fin_ic_pause,
        "Pause",
        pendingPauseIt
    )
    private val actionPlay = Notification.Action(
        R.drawable.fin_ic_play,
        "Play",
        pendingPlayIt
    )

    /**
     * Kept so updateNotify can rebuild the notification without creating the channel again; it is
     * null whenever no media notification is shown.
     */
    private var notifyBuilder: Notification.Builder? = null
    /**
     * The proxy that owns the notification. Only this player's update and hide calls take effect,
     * and remote commands are sent to it.
     */
    private var showingPlayer: MediaPlayerProxy? = null
    private val remoteReceiver = object : BroadcastReceiver() {
        // Guards register and unregister so that neither runs twice; unregistering a receiver that
        // is not registered would throw.
        var subscribed = false

        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            // Commands that arrive after hideNotify has cleared showingPlayer are dropped.
            val proxy = showingPlayer ?: return
            intent ?: return
            intent.action ?: return
            if (ACTION_REMOTE_CONTROL != intent.action) {
                return
            }
            Log.v(TAG, "onReceive CODE=" + intent.getIntExtra(KEY_CODE, 0))
            when (intent.getIntExtra(KEY_CODE, 0)) {
                CODE_PAUSE -> proxy.pause()
                CODE_PLAY -> {
                    // A proxy in state 6 is sent restart; every other state gets start.
                    if (proxy.state == 6) {
                        proxy.restart()
                    } else {
                        proxy.start()
                    }
                }
            }
        }

        fun subscribeRemoteControl() {
            if (subscribed) {
                return
            }
            // Registers with an ACTION_REMOTE_CONTROL filter and the permission returned by
            // broadcastPermission.
            service.registerReceiverCompat(
                this,
                IntentFilter(ACTION_REMOTE_CONTROL),
                service.broadcastPermission(),
                null
            )
            subscribed = true
        }

        fun unsubscribeRemoteControl() {
            if (!subscribed) {
                return
            }
            service.unregisterReceiver(this)
            subscribed = false
        }
    }
    /**
     * One RemoteViews instance is shared by showNotify and updateNotify, which change it and then
     * attach it to the builder again.
     */
    private val remoteControlView = RemoteViews(service.packageName, R.layout.fin_applet_video_notification)

    val context: Context
        get() = service

    /**
     * Returns the existing player for the pair, or creates a proxy bound to this manager and adds
     * it.
     */
    fun getIPlayer(pageId: Int, playerId: String): IPlayer {
        var iPlayer = players.find { it.pageId == pageId && it.playerId == playerId }
        if (iPlayer == null) {
            iPlayer = MediaPlayerProxy(pageId, playerId, this)
            players += iPlayer
        }
        return iPlayer
    }

    fun ageIncrease() {
        age++
        if (age >= 15) {
            // Iterates over a copy so that any change release makes to players does not disturb
            // the loop.
            players.toList().forEach {
                it.release()
            }
            players.clear()
            // Once removed from the binder, the next getPlayer for this app id creates a new,
            // empty manager.
            binder.releaseAppPlayerManager(appId)
        }
    }

    fun ageDecrease() {
        age--
    }

    fun removeIPlayer(player: IPlayer) {
        players.remove(player)
        // When the last player goes away, the manager drops itself; the same thing happens on a
        // later getPlayer as in ageIncrease.
        if (players.isEmpty()) {
            binder.releaseAppPlayerManager(appId)
        }
    }

    fun isPlayerShowing(iPlayer: IPlayer): Boolean {
        return showingPlayer != null && showingPlayer == iPlayer
    }

    /**
     * Calls from players other than the shown one are ignored. Stopping the foreground removes the
     * notification, the receiver is unregistered and the state is cleared, and then the service's
     * normal foreground notification is also taken down.
     */
    fun hideNotify(player: MediaPlayerProxy) {
        if (player != showingPlayer) {
            return
        }
        service.stopForeground(true)
        remoteReceiver.unsubscribeRemoteControl()
        notifyBuilder = null
        showingPlayer = null
        destroyNormalForeground()
    }

    fun startNormalForeground() {
        service.startNormalForeground()
    }

    fun destroyNormalForeground() {
        service.destroyNormalForeground()
    }

    /**
     * Sets the caller as the shown player and builds the media notification. A missing title
     * becomes "No title", and a missing cover falls back to the app icon decoded from resources.
     */
    fun showNotify(player: MediaPlayerProxy, title: String?, cover: Bitmap?) {
        showingPlayer = player
        val applicationInfo = service.packageManager.getApplicationInfo(service.packageName, 0)
        val icon = applicationInfo.icon
        val mTitle = title ?: "No title"
        val mCover = cover ?: BitmapFactory.decodeResource(service.resources, icon)

        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW)
            channel.setSound(null, null)
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every show is harmless.
            notificationManager.createNotificationChannel(channel)
            Notification.Builder(service, notificationChannelId)
        } else {
            Notification.Builder(service)
        }

        builder.setSmallIcon(icon)

        remoteControlView.setTextViewText(R.id.fin_applet_video_title, mTitle)
        remoteControlView.setImageViewBitmap(R.id.fin_applet_video_cover, mCover)
        // Sets the button icon and its click intent to match the player's current state before the
        // view is attached.
        updateRemoteControlView(player)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later, DecoratedCustomViewStyle has the system draw its standard header
            // around the custom view.
            builder.setStyle(Notification.DecoratedCustomViewStyle())
            builder.setCustomContentView(remoteControlView)
        } else {
            builder.setContent(remoteControlView)
        }

        this.notifyBuilder = builder
        val notification = builder.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The notification id is appId.hashCode(), and updateNotify uses the same id, so an
            // update replaces this app's notification instead of posting a new one.
            CompatUtils.startPlayerForeground(service, (appId).hashCode(), notification)
        } else {
            service.startForeground((appId).hashCode(), notification)
        }
        // Subscribing is idempotent, so showing the notification again does not register the
        // receiver twice.
        remoteReceiver.subscribeRemoteControl()
    }

    /**
     * Does nothing unless the caller is the shown player and showNotify has left a builder.
     * Otherwise it refreshes the button and posts again under the same id.
     */
    fun updateNotify(player: MediaPlayerProxy) {
        if (player != showingPlayer) {
            return
        }
        this.notifyBuilder?.also { builder ->
            updateRemoteControlView(player)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(remoteControlView)
                builder.setStyle(Notification.DecoratedCustomViewStyle())
            } else {
                builder.setContent(remoteControlView)
            }
            val notification = builder.build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CompatUtils.startPlayerForeground(service, (appId).hashCode(), notification)
            } else {
                service.startForeground((appId).hashCode(), notification)
            }
        }
    }

    private fun updateRemoteControlView(player: MediaPlayerProxy) {
        // State 4 switches the button to pause, and states 3, 5, 6 and 7 switch it to play. Any
        // other state leaves the button as it was.
        when (player.state) {
            // playing: the button pauses
            4 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPauseIt)
            }
            // not playing: the button plays
            3, 5, 6, 7 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPlayIt)
            }
        }
    }
}
