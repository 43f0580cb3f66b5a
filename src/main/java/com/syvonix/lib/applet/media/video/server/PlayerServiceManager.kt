package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.controller.PlayerContext
import com.syvonix.lib.applet.modules.log.FLog
import java.util.LinkedList

/**
 * The applet side of the player service: binds PlayerService once, and keeps one PlayerContext
 * per (appId, pageId, playerId). Work asked for before the binding is made waits for it.
 */
object PlayerServiceManager {
    private const val TAG = "PlayerServiceManager"

    private var service: IPlayerService? = null
    private var binding = false
    private val hosts = HashMap<String, Host>()
    private val contexts = HashMap<String, PlayerContext>()
    private val pending = LinkedList<() -> Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = IPlayerService.Stub.asInterface(binder)
            binding = false
            val waiting = pending.toList()
            pending.clear()
            waiting.forEach { it() }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            FLog.w(TAG, "player service disconnected")
            service = null
            contexts.clear()
        }
    }

    @JvmStatic
    fun isReady(): Boolean = service != null

    /**
     * Makes the applet's host known and binds the service; its players are released when the
     * host is destroyed.
     */
    @JvmStatic
    fun bind(host: Host) {
        if (hosts.put(host.appId, host) !== host) {
            host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
                override fun onDestroy() {
                    release(host)
                }
            })
        }
        if (service != null || binding) {
            return
        }
        binding = true
        val context = host.activity.applicationContext
        context.bindService(Intent(context, PlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private fun key(appId: String, pageId: Int, playerId: String) = "$appId-$pageId-$playerId"

    @JvmStatic
    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? =
        contexts[key(appId, pageId, playerId)]

    /**
     * Hands the player's context to the callback, made (with the service's player) on first use,
     * once the service is bound. An applet whose host was never bound gets nothing.
     */
    @JvmStatic
    fun obtainPlayerContext(appId: String, pageId: Int, playerId: String, callback: (PlayerContext) -> Unit) {
        val host = hosts[appId] ?: run {
            FLog.e(TAG, "no host bound for $appId")
            return
        }
        val task: () -> Unit = {
            val key = key(appId, pageId, playerId)
            val context = contexts[key] ?: service?.getPlayer(appId, pageId, playerId)?.let { player ->
                PlayerContext(host, player).also { contexts[key] = it }
            }
            context?.let(callback)
        }
        if (service != null) {
            task()
        } else {
            pending.add(task)
            bind(host)
        }
    }

    /** Releases the player and forgets its context. */
    @JvmStatic
    fun releasePlayerContext(appId: String, pageId: Int, playerId: String) {
        contexts.remove(key(appId, pageId, playerId))?.release()
    }

    private fun release(host: Host) {
        if (hosts[host.appId] !== host) {
            return
        }
        val prefix = host.appId + "-"
        contexts.keys.filter { it.startsWith(prefix) }.forEach { contexts.remove(it)?.release() }
        hosts.remove(host.appId)
    }
}
