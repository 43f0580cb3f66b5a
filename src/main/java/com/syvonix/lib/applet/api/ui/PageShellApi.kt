/*
 * invoke finds the target page on the UI thread and fails with "page not found" when there is
 * none. apply then runs the event on that page and returns either null or a reason, and invoke
 * turns that into success or fail. toastTimer is the only state kept across calls, and it is
 * shared by every page this instance serves, so any show or hide on one page cancels a pending
 * toast hide on another.
 */
package com.syvonix.lib.applet.api.ui

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.orientation.OrientationController
import com.syvonix.lib.applet.page.BasePage
import com.syvonix.lib.applet.page.HostWebView
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONObject

/**
 * The page shell's UI calls, on the page "webviewId" names or the current one: its toast and
 * loading box, its navigation bar (title, colours, loading), pull-down refresh, background and
 * orientation.
 */
class PageShellApi(private val host: Host) : BaseApi(host.activity) {

    /** Hides a toast once its duration is over; a later toast, loading or hide cancels it. */
    private val toastTimer = Handler(Looper.getMainLooper())

    override fun apis(): Array<String> = arrayOf(
        "showToast", "hideToast", "showLoading", "hideLoading",
        "setNavigationBarTitle", "setNavigationBarColor", "showNavigationBarLoading", "hideNavigationBarLoading",
        "startPullDownRefresh", "stopPullDownRefresh", "setBackgroundTextStyle", "setBackgroundColor",
        "hideHomeButton", "setPageOrientation"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        host.activity.runOnUiThread {
            val pageManager = host.getPageManager()
            // A "webviewId" that is present but unknown fails; there is no fallback to the current
            // page.
            val page = if (param.has("webviewId")) {
                pageManager?.getPage(param.optInt("webviewId"))
            } else {
                pageManager?.getCurrentPage()
            }
            if (page == null) {
                callback.fail("page not found")
                return@runOnUiThread
            }
            // apply runs on the UI thread, which the toast and navigation bar views need.
            val error = apply(event, param, page)
            if (error == null) callback.onSuccess(apiOk(event)) else callback.fail(error)
        }
    }

    /** Runs the call on the page: null when done, else why not. */
    private fun apply(event: String, param: JSONObject, page: BasePage): String? {
        val toast = page.pageCore.toastView
        // Only a HostWebView has a navigation bar; on other pages bar is null and the bar calls
        // fail with "no navigation bar".
        val bar = (page as? HostWebView)?.navigationBar
        when (event) {
            "showToast", "showLoading" -> {
                // Clearing the pending hide keeps an earlier toast's timer from hiding this new
                // toast or loading box.
                toastTimer.removeCallbacksAndMessages(null)
                toast.show(param.optBoolean("mask"), param.toString())
                // Only a toast hides by itself, after "duration" ms (1500 when not given); a
                // loading box stays until hideLoading or hideToast.
                if (event == "showToast") toastTimer.postDelayed({ toast.hide() }, param.optLong("duration", 1500))
            }
            "hideToast", "hideLoading" -> {
                toastTimer.removeCallbacksAndMessages(null)
                toast.hide()
            }
            "setNavigationBarTitle" -> bar?.setTitle(param.optString("title")) ?: return "no navigation bar"
            "setNavigationBarColor" -> {
                // The elvis return also smart-casts bar to non-null for the steps below.
                bar ?: return "no navigation bar"
                // The bar's text is white or black, as its capsule's buttons.
                val front = param.optString("frontColor").lowercase()
                // The value is lowercased first, so "#FFFFFF" passes while "#fff" or "white" fail.
                if (front != "#ffffff" && front != "#000000") return "invalid frontColor"
                bar.setTextColor(Color.parseColor(front))
                // White text gets the "light" capsule style and black text gets "dark".
                bar.capsuleView?.setButtonStyle(if (front == "#ffffff") "light" else "dark")
                // An empty or missing "backgroundColor" leaves the bar's background unchanged.
                param.optString("backgroundColor").takeIf { it.isNotEmpty() }?.let { bar.setBackgroundColor(ColorUtil.parseColor(it)) }
            }
            "showNavigationBarLoading", "hideNavigationBarLoading" ->
                bar?.setLoading(event == "showNavigationBarLoading") ?: return "no navigation bar"
            "startPullDownRefresh" -> if (!page.startPullDownRefresh()) return "pull down refresh not enabled"
            "stopPullDownRefresh" -> page.stopPullDownRefresh()
            "setBackgroundTextStyle" -> when (param.optString("textStyle")) {
                "light" -> page.setBackgroundTextStyle("#99ffffff")
                "dark" -> page.setBackgroundTextStyle("#cc888888")
                else -> return "invalid textStyle"
            }
            "setBackgroundColor" -> page.setBackground(ColorUtil.parseColor(param.optString("backgroundColor")))
            // The shell's bar has a back button and the capsule, no home button to hide.
            "hideHomeButton" -> Unit
            "setPageOrientation" -> {
                // Only an AppHost host and a HostWebView page can change orientation; anything
                // else answers "not supported".
                val appHost = host as? AppHost ?: return "not supported"
                // Each call builds a new controller, and "orientation" defaults to "portrait".
                OrientationController(appHost).onAppPageReady(param.optString("orientation", "portrait"), page as? HostWebView ?: return "not supported")
            }
        }
        return null
    }
}
