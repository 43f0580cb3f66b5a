/*
 * Answers a synchronous request for the menu button's bounding rectangle by finding the capsule's
 * button container and returning a JSON string. Portrait goes to MenuHandler.getPortraitRect, and
 * every other orientation goes to getLandscapeRect, with the current orientation passed along.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.screenOrientation

import org.json.JSONObject

internal class MenuButtonRectApi(private val host: AppHost) : SyncApi(host.activity) {

    private val menuHandler by lazy { MenuHandler(host) }

    override fun apis(): Array<String> {
        return arrayOf(API_GET_MENU_BUTTON_BOUNDING_CLIENT_RECT)
    }

    override fun invoke(event: String, param: JSONObject): String {
        // If the floating view, capsule view or container is null, a failure result string is
        // returned instead of a rect.
        val capsuleView = host.getFloatingView()?.getCapsuleView()
        val buttonContainer =
            capsuleView?.buttonContainer ?: return getFailureRes(event, "buttonContainer is null").toString()

        val screenOrientation = host.activity.screenOrientation()
        // Any value other than portrait, including an undefined orientation, takes the landscape
        // calculation.
        return if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            menuHandler.getPortraitRect(buttonContainer, screenOrientation).toString()
        } else {
            menuHandler.getLandscapeRect(buttonContainer, screenOrientation).toString()
        }
    }

    companion object {
        private const val API_GET_MENU_BUTTON_BOUNDING_CLIENT_RECT = "getMenuButtonBoundingClientRect"
    }
}
