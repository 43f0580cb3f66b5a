/*
 * Bridges web-view page calls. The event list it claims depends on whether the host is a
 * component. The callback-style invoke forwards every event to the JS event listener as a JSON
 * string. The synchronous invoke answers only "getWebViewUrlSync", by posting a lookup to the main
 * thread and blocking the caller on a CountDownLatch until the lookup writes its JSON result.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JsEventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

class WebViewUrlApi(
    private val host: Host,
    private val jsEventListener: JsEventListener
) : SyncApi(host.activity) {

    override fun apis(): Array<String> {
        // Component hosts get the shorter list, which has no switchTab, navigateTo, redirectTo,
        // reLaunch or navigateBack.
        return if (host.isComponent) WEB_COMPONENT_API else WEB_APPLET_API
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        jsEventListener.dispatch(event, param.toString(), callback)
    }

    // Reads the page URL on the main thread and blocks the caller until the result is set.
    private fun queryWebViewUrl(event: String): String {
        // The main-thread block writes res, and the latch makes that write visible to this thread
        // after await. Each branch counts down exactly once, so await returns once the block has
        // run.
        var res: String = ""
        val countDownLatch = CountDownLatch(1)
        MainThreadHandler.get().post {
            val page = host.currentPage
            if (page == null) {
                res = getFailureRes(event, "page error")
                countDownLatch.countDown()
            } else {
                val core = page.pageCore
                if (!core.isHtmlWebViewShowing()) {
                    res = getFailureRes(event, "not web-view page")
                    countDownLatch.countDown()
                } else {
                    val data = core.htmlWebViewUrl
                    // A null URL is reported as an empty "data" string, not as a failure.
                    res = getSuccessRes(event).put("data", data ?: "").toString()
                    countDownLatch.countDown()
                }
            }
        }

        try {
            // The caller must not be the main thread: the posted block can only run there, so
            // awaiting it on that thread would never return.
            countDownLatch.await()

        } catch (e: Throwable) {
            // An interrupted wait is turned into a failure result that carries the exception's
            // message.
            res = getFailureRes(event, e.localizedMessage)
        }
        return res
    }

    override fun invoke(event: String, param: JSONObject): String? {
        // Any other event returns null from this synchronous path.
        return when (event) {
            "getWebViewUrlSync" -> queryWebViewUrl(event)
            else -> null
        }
    }

    companion object {
        private val WEB_APPLET_API = arrayOf(
            "switchTab",
            "navigateTo",
            "redirectTo",
            "reLaunch",
            "navigateBack",
            "showToast",
            "hideToast",
            "showLoading",
            "hideLoading",
            "setNavigationBarTitle",
            "setNavigationBarColor",
            "showNavigationBarLoading",
            "hideNavigationBarLoading",
            "startPullDownRefresh",
            "stopPullDownRefresh",
            "setBackgroundTextStyle",
            "setBackgroundColor",
            "hideHomeButton",
            "setPageOrientation",
            "getWebViewUrlSync"
        )

        /**
         * Both lists end with "getWebViewUrlSync", the only event the synchronous invoke answers.
         */
        private val WEB_COMPONENT_API = arrayOf(
            "showToast",
            "hideToast",
            "showLoading",
            "hideLoading",
            "setNavigationBarTitle",
            "setNavigationBarColor",
            "showNavigationBarLoading",
            "hideNavigationBarLoading",
            "startPullDownRefresh",
            "stopPullDownRefresh",
            "setBackgroundTextStyle",
            "setBackgroundColor",
            "hideHomeButton",
            "setPageOrientation",
            "getWebViewUrlSync"
        )
    }
}
