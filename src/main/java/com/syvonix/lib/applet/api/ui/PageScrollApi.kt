/*
 * Handles the single "pageScrollTo" bridge call by checking that the request has parameters and
 * that the current page's core is ready, then forwarding the scroll offset, duration and id to
 * that page and reporting success.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.modules.ext.isTrue
import org.json.JSONObject

class PageScrollApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private val PAGE_SCROLL_API = arrayOf("pageScrollTo")
    }

    override fun apis(): Array<String> {
        return PAGE_SCROLL_API
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "pageScrollTo" -> {
                scrollPage(param, callback)
            }
        }
    }

    private fun scrollPage(param: JSONObject, callback: ICallback) {
        // Any non-empty object passes this check, even one without "scrollTop"; for example,
        // {"duration":300} scrolls to offset 0, because missing keys fall back to 0 from optInt
        // and "" from optString.
        if (param.length() < 1) {
            callback.onFail()
        } else {
            val page = host.currentPage
            // If the page is missing or its core is not ready, onFail is called.
            if (page?.isCoreReady().isTrue()) {
                val context = context
                // The page receives "scrollTop" only after it goes through DensityUtils.dp2px with
                // the API's context.
                val scrollTop = DensityUtils.dp2px(context, param.optInt("scrollTop"))
                val duration = param.optInt("duration")
                val scrollId = param.optString("scrollId")
                page?.scrollWebViewTo(scrollTop, duration, scrollId)
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }
    }
}
