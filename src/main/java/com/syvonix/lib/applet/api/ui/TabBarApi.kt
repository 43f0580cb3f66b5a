/*
 * Serves eight tab-bar bridge calls against the current page. invoke first gets that page from the
 * page manager and rejects requests with a fail message when there is no page, when the app config
 * uses a custom tab bar, or when the page is not a tab-bar page. It then routes each event to a
 * helper. The calls that need an item position go through runWithIndex, which validates "index"
 * and reports the result after the change runs; the other calls always report success.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.HostWebView
import org.json.JSONObject

class TabBarApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "setTabBarBadge",
            "removeTabBarBadge",
            "showTabBarRedDot",
            "hideTabBarRedDot",
            "showTabBar",
            "hideTabBar",
            "setTabBarStyle",
            "setTabBarItem"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val orientationState = host.getPageManager()
        val page = orientationState?.getCurrentPage()
        if (page == null) {
            callback.fail("not TabBar page")
            return
        }
        // The cast is unchecked, so the page manager's current page must be a HostWebView.
        val webView = page as HostWebView
        // This check comes before the tab-bar-page check, so a page with a custom tab bar gets
        // "custom TabBar" and not "not TabBar page".
        if (page.appConfig.isCustomTabBar()) {
            callback.fail("custom TabBar")
            return
        }
        if (!webView.isTabBarPage()) {
            callback.fail("not TabBar page")
            return
        }
        when (event) {
            "setTabBarBadge" -> {
                setBadge(webView, param, callback)
            }
            "removeTabBarBadge" -> {
                removeBadge(webView, param, callback)
            }
            "showTabBarRedDot" -> {
                setRedDot(webView, param, callback, true)
            }
            "hideTabBarRedDot" -> {
                setRedDot(webView, param, callback, false)
            }
            "showTabBar" -> {
                setTabBarVisible(webView, param, callback, true)
            }
            "hideTabBar" -> {
                setTabBarVisible(webView, param, callback, false)
            }
            "setTabBarStyle" -> {
                setTabBarStyle(webView, param, callback)
            }
            "setTabBarItem" -> {
                setTabBarItem(webView, param, callback)
            }
        }
    }

    private fun setTabBarVisible(
        tabBar: HostWebView, param: JSONObject, callback: ICallback, visible: Boolean
    ) {
        // optBoolean gives false when "animation" is absent, so by default the change is not
        // animated.
        tabBar.setTabBarVisible(visible, param.optBoolean("animation"))
        callback.onSuccess(null)
    }

    private fun setRedDot(
        tabBar: HostWebView, param: JSONObject, callback: ICallback, visible: Boolean
    ) {
        // Show and hide share this path and differ only in the visible flag.
        runWithIndex(param, callback) { index ->
            tabBar.setRedDot(index, visible)
        }
    }

    private fun setBadge(tabBar: HostWebView, param: JSONObject, callback: ICallback) {
        // A missing "text" becomes "", which is still a badge value, unlike the null that
        // removeBadge passes.
        runWithIndex(param, callback) { index ->
            tabBar.setBadge(index, param.optString("text"))
        }
    }

    private fun removeBadge(tabBar: HostWebView, param: JSONObject, callback: ICallback) {
        runWithIndex(param, callback) { index ->
            tabBar.setBadge(index, null)
        }
    }

    private fun setTabBarStyle(tabBar: HostWebView, param: JSONObject, callback: ICallback) {
        // Each absent key is sent as "". No value is validated here, and success is reported
        // whatever the strings hold.
        tabBar.setTabBarStyle(
            param.optString("color"),
            param.optString("selectedColor"),
            param.optString("backgroundColor"),
            param.optString("borderStyle")
        )
        callback.onSuccess(null)
    }

    private fun setTabBarItem(tabBar: HostWebView, param: JSONObject, callback: ICallback) {
        runWithIndex(param, callback) { index ->
            val text: String? = if (param.has("text")) {
                param.optString("text")
            } else {
                null
            }
            tabBar.setTabBarItem(
                index,
                text,
                param.optString("iconPath"),
                param.optString("selectedIconPath")
            )
        }
    }

    /**
     * A missing or negative "index" calls onFail and the block does not run. No upper bound is
     * checked here. getInt accepts a number or a numeric string such as "2"; any other value makes
     * it throw JSONException instead of calling onFail.
     */
    private fun runWithIndex(param: JSONObject, callback: ICallback, block: (index: Int) -> Unit) {
        if (param.has("index")) {
            val index = param.getInt("index")
            if (index < 0) {
                callback.onFail()
            } else {
                block(index)
                callback.onSuccess(null)
            }
        } else {
            callback.onFail()
        }
    }

    companion object {
    }
}
