package com.syvonix.lib.applet.ipc

/**
 * The applets running now, as each one's process reports itself when its applet is created
 * (the "onAppCreate" service call) and until it closes. Looked up by app id, or by code id for the
 * trial, development, temporary and remote-debug applets that are started by code id.
 */
object AppletProcessManager {

    private val processes = LinkedHashMap<String, AppletProcessInfo>()

    @Synchronized
    fun onAppCreate(info: AppletProcessInfo) {
        processes[info.appId] = info
    }

    @Synchronized
    fun onAppClose(appId: String) {
        processes.remove(appId)
    }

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
