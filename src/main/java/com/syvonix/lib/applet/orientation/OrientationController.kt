/*
 * Chooses the screen orientation for the applet's home activity. It honours the system auto-rotate
 * setting at creation, and otherwise applies the orientation each page declares once it is ready.
 */
package com.syvonix.lib.applet.orientation

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.orientation.OrientationHandler
import com.syvonix.lib.applet.page.HostWebView

class OrientationController(
    private val appHost: AppHost
) : OrientationHandler(appHost.activity), Host.OnAppPageReadyListener {
    override fun onCreate() {
        appHost.onCloseMessage(this)
        // With auto-rotate on, the activity's orientation is set directly; otherwise it goes
        // through FinAppHomeActivity.requestOrientation.
        if (isAutoRotate()) {
            activity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            (activity() as FinAppHomeActivity).requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        }
    }

    override fun onAppPageReady(orientation: String?, appPage: HostWebView) {
        // Pages cannot override the orientation while auto rotation is on
        if (isAutoRotate()) {
            return
        }
        // A page that declares no orientation is shown in "portrait".
        updateOrientation(orientation ?: "portrait")
        applyOrientation()
    }

}
