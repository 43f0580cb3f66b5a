package com.syvonix.lib.applet.modules.shortcut

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A host app's own way of adding an applet to the desktop, named by FinAppConfig's
 * shortcutHandlerClass and made through its no-argument constructor.
 */
interface ShortcutHandler {
    fun addToDesktop(activity: Activity, appInfo: FinAppInfo, appletCurrentPath: String)
}
