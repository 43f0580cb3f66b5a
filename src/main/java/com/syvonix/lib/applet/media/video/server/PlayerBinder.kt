/*
 * Binder that PlayerService.onBind returns to clients. It keeps one AppPlayerManager per app id,
 * creating it on demand when getPlayer is called. Managers remove themselves through
 * releaseAppPlayerManager.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.IBinder
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService

internal class PlayerBinder(val service: PlayerService) :
    IPlayerService.Stub() {
    companion object {
        private const val TAG = "PlayerBinder"
        const val AGE_CHANGE_PERIOD = 15_000L
    }

    private val deathRecipient: IBinder.DeathRecipient

    private val appPlayerManagerMap = HashMap<String, AppPlayerManager>()

    init {
        this.deathRecipient = IBinder.DeathRecipient { }
        this.linkToDeath(deathRecipient, 0)
    }

    override fun getPlayer(appId: String, pageId: Int, playerId: String): IPlayer {
        return obtainAppPlayerManager(appId).getIPlayer(pageId, playerId)
    }

    override fun destroyForeground() {
        service.destroyNormalForeground()
    }

    @Synchronized
    private fun ageIncrease() {
        // Iterates over a copy because a manager's ageIncrease can call releaseAppPlayerManager,
        // which removes entries from this map during the loop.
        HashMap(appPlayerManagerMap).forEach { (_, u) ->
            u.ageIncrease()
        }
    }

    @Synchronized
    private fun obtainAppPlayerManager(appId: String): AppPlayerManager {
        // Reuses the manager for this app id, so every player of one app shares one notification
        // and one age counter.
        var pm = appPlayerManagerMap[appId]
        if (pm == null) {
            pm = AppPlayerManager(this, appId)
            appPlayerManagerMap[appId] = pm
        }
        return pm
    }

    internal fun releaseAppPlayerManager(appId: String) {
        appPlayerManagerMap.remove(appId)
    }
}
