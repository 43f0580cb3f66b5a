/*
 * Handles showShareMenu and hideShareMenu. Each reads an optional menus array, keeps only the two
 * known share entries, and then sets or clears the current page's showForwardMenuByAppletApi flag.
 * There is one flag for both menus: show sets it to true if either menu remains, and hide clears
 * it only when shareAppMessage is among the menus to hide. Both calls always report success.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import org.json.JSONObject

class ShareMenuApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        /**
         * The only two menu names either call accepts. Any other string in menus is skipped.
         */
        const val SHARE_APP_MESSAGE = "shareAppMessage"
        const val SHARE_TIMELINE = "shareTimeline"

        const val SHOW_SHARE_MENU = "showShareMenu"
        const val HIDE_SHARE_MENU = "hideShareMenu"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            SHOW_SHARE_MENU,
            HIDE_SHARE_MENU
        )
    }

    /**
     * Any other event is ignored and the callback is not called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            SHOW_SHARE_MENU -> {
                showShareMenu(param, callback)
            }
            HIDE_SHARE_MENU -> {
                hideShareMenu(param, callback)
            }
        }
    }

    private fun showShareMenu(param: JSONObject, callback: ICallback) {
        // Defaults to shareAppMessage when param is empty, has no menus array, or the array is
        // empty.
        val menus = arrayListOf(SHARE_APP_MESSAGE)
        if (!param.isEmpty()) {
            param.optJSONArray("menus")?.let { array ->
                val length = array.length()
                // A non-empty array replaces the default even if none of its entries is known. For
                // example, ["foo"] leaves menus empty, so the flag is left as it was, yet the call
                // still succeeds.
                if (length > 0) {
                    menus.clear()
                    for (index in 0 until length) {
                        when (val menu = array.optString(index)) {
                            SHARE_APP_MESSAGE,
                            SHARE_TIMELINE -> menus.add(menu)
                        }
                    }
                }
            }
        }
        if (menus.contains(SHARE_APP_MESSAGE) || menus.contains(SHARE_TIMELINE)) {
            // If there is no current page or pageCore, the flag is skipped and the callback still
            // succeeds.
            host.currentPage?.pageCore?.showForwardMenuByAppletApi = true
        }

        callback.onSuccess(null)
    }

    private fun hideShareMenu(param: JSONObject, callback: ICallback) {
        // With no usable menus list, both menus are hidden by default.
        val menus = arrayListOf(SHARE_APP_MESSAGE, SHARE_TIMELINE)
        if (!param.isEmpty()) {
            param.optJSONArray("menus")?.let { array ->
                val length = array.length()
                if (length > 0) {
                    menus.clear()
                    for (index in 0 until length) {
                        when (val menu = array.optString(index)) {
                            SHARE_APP_MESSAGE,
                            SHARE_TIMELINE -> menus.add(menu)
                        }
                    }
                }
            }
        }
        // Unlike show, a list that keeps nothing falls back to both menus. For example, ["foo"]
        // hides both and clears the flag.
        if (!menus.contains(SHARE_APP_MESSAGE) && !menus.contains(SHARE_TIMELINE)) {
            menus.add(SHARE_APP_MESSAGE)
            menus.add(SHARE_TIMELINE)
        }
        // Hiding only shareTimeline, e.g. ["shareTimeline"], leaves the flag unchanged, because
        // the single flag is tied to shareAppMessage.
        if (menus.contains(SHARE_APP_MESSAGE)) {
            host.currentPage?.pageCore?.showForwardMenuByAppletApi = false
        }

        callback.onSuccess(null)
    }

}
