package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host

/**
 * Set by the host app (FinAppProcessClient.capsuleHandler) to take the capsule's buttons over.
 * Each call carries a handler through which the app can still have the SDK's own action done.
 */
interface CapsuleHandler {

    fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler)

    fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler)

    class CloseButtonClickHandler(private val host: AppHost) {

        /** Closes the applet as the capsule's close button does when no handler is set. */
        fun close() {
            host.sendNavigationBarCloseEvent()
        }
    }

    class MoreButtonClickHandler(private val host: Host) {

        /** Closes the applet from the app's own "more" menu. */
        fun close() {
            host.closeApplet()
        }
    }
}
