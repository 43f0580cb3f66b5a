package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host

/**
 * The launch of a local applet (its package given by the host app, not fetched from the store): its
 * record, pointing at that package, is stored and launched as a stored applet.
 */
class LocalAppletState(
    host: Host,
    private val applet: FinApplet,
    callback: AppletEventCallback
) : AppletLoader(host, callback) {

    override fun onCreate() {
        super.onCreate()
        if (applet.path.isNullOrEmpty()) {
            applet.path = finAppInfo.appPath
        }
        storeApplet(applet)
        eventQueue.enterDownloadedAppletState(applet, finAppletEventCallback)
    }
}
