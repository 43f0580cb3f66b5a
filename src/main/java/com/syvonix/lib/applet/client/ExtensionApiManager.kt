package com.syvonix.lib.applet.client

/**
 * The host's extra APIs offered to applets (one manager for the service's APIs, one for the web
 * view's), with the APIs each local applet is limited to.
 */
class ExtensionApiManager internal constructor() {

    private val localAppletApiWhiteLists = HashMap<String, List<String>>()

    /** Limits the local applet appId to the APIs named (none given: no limit). */
    @Synchronized
    fun setLocalAppletApiWhiteList(appId: String, apiWhiteList: List<String>?) {
        if (apiWhiteList == null) {
            localAppletApiWhiteLists.remove(appId)
        } else {
            localAppletApiWhiteLists[appId] = apiWhiteList
        }
    }
}
