package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * The applet's update manager as its service sees it: whether the store has a newer version than
 * the cached copy that runs ("onCheckForUpdate"), whether that version was downloaded
 * ("onUpdateReady" / "onUpdateFailed"), and the restart on it that the service asks for
 * (applyUpdate). What happens before the service's onLaunch waits for it. Runs on the UI thread.
 */
class AppletUpdateManager(private val host: Host) {

    private var launched = false

    private var hasUpdate = false

    private var updateReady = false

    private val pendingEvents = mutableListOf<Pair<String, String>>()

    /** The service's App.onLaunch ran: the update events held back until then are sent. */
    fun onLaunch() {
        launched = true
        val events = pendingEvents.toList()
        pendingEvents.clear()
        events.forEach { (event, data) -> host.sendToServiceJSBridge(event, data) }
    }

    /**
     * The applet's info request ended: hasUpdate when the store's version is newer than the
     * cached copy that runs; a failed request (success false) reports no update.
     */
    fun onAppletInfoFinished(hasUpdate: Boolean, success: Boolean) {
        this.hasUpdate = hasUpdate && success
        send("onCheckForUpdate", JSONObject().put("hasUpdate", this.hasUpdate).toString())
    }

    /**
     * The download of the applet ended. Only a new version fetched while a cached copy runs
     * (hasDownloadedApplet) is an update: it is ready, or it failed.
     */
    fun onDownloadFinished(hasDownloadedApplet: Boolean, success: Boolean) {
        if (!hasDownloadedApplet || !hasUpdate) {
            return
        }
        updateReady = success
        send(if (success) "onUpdateReady" else "onUpdateFailed", "{}")
    }

    /** The service asked to run the downloaded version: the applet starts again on it. */
    fun applyUpdate() {
        if (!updateReady) {
            FLog.w(TAG, "applyUpdate: no update ready")
            return
        }
        updateReady = false
        host.restartApplet()
    }

    private fun send(event: String, data: String) {
        if (launched) {
            host.sendToServiceJSBridge(event, data)
        } else {
            pendingEvents.add(event to data)
        }
    }

    companion object {
        private const val TAG = "AppletUpdateManager"
    }
}
