package com.syvonix.lib.applet.ipc

import java.util.UUID

/**
 * The applets running now, as each one's process reports itself when its applet is created
 * (the "onAppCreate" service call) and until it closes. Looked up by app id, or by code id for the
 * trial, development, temporary and remote-debug applets that are started by code id.
 */
object AppletProcessManager {

    private val processes = LinkedHashMap<String, AppletProcessInfo>()

    private val readyApplets = HashSet<String>()

    /** This run of the app's main process; an applet process started in another run is stale. */
    val sessionId: String = UUID.randomUUID().toString()

    @Synchronized
    fun onAppCreate(info: AppletProcessInfo) {
        processes[info.appId] = info
    }

    @Synchronized
    fun onAppClose(appId: String) {
        processes.remove(appId)
        readyApplets.remove(appId)
    }

    /**
     * The applet's runtime is set up. Its process info once both are known (the process may report
     * itself before or after), else null.
     */
    @Synchronized
    fun onAppReady(appId: String): AppletProcessInfo? {
        readyApplets.add(appId)
        return processes[appId]
    }

    @Synchronized
    fun isReady(appId: String): Boolean = appId in readyApplets

    @Synchronized
    fun getProcessInfo(appId: String): AppletProcessInfo? = processes[appId]

    /** The running applet whose code id, or else app id, is [id]. */
    @Synchronized
    fun findProcessInfo(id: String): AppletProcessInfo? =
        processes.values.firstOrNull { it.codeId == id } ?: processes[id]

    /** The applet has come to the front: it goes last, so the applets run in order of their use. */
    @Synchronized
    fun onAppActive(appId: String) {
        processes.remove(appId)?.let { processes[appId] = it }
    }
}
