/*
 * Checks that the page manager exists and that a "url" is given before switching to the UI thread.
 * It then either steps back through the page stack or passes the event name and url to the page
 * manager's route, answering failures with a short reason through fail.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The service's page routes, done by the host's page manager: navigateTo, redirectTo, switchTab
 * and reLaunch open "url", navigateBack goes back "delta" pages (one when not given).
 */
class PageRouteApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf("navigateTo", "redirectTo", "switchTab", "reLaunch", "navigateBack")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageManager = host.getPageManager()
        if (pageManager == null) {
            callback.fail("page not ready")
            return
        }
        // Only one leading slash is removed, so "/pages/a" becomes "pages/a".
        val url = param.optString("url").removePrefix("/")
        // navigateBack ignores "url"; every other route needs a non-blank one.
        if (event != "navigateBack" && url.isBlank()) {
            callback.fail("url is empty")
            return
        }
        host.activity.runOnUiThread {
            if (event == "navigateBack") {
                // A false result from navigateBack fails the call and skips the success answer.
                if (!pageManager.navigateBack(param.optInt("delta", 1))) {
                    callback.fail("cannot navigate back")
                    return@runOnUiThread
                }
            } else {
                pageManager.route(event, url)
            }
            callback.onSuccess(apiOk(event))
        }
    }
}
