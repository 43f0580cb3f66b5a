/*
 * Hides the loading view and starts page loading along one of two paths, chosen by reLaunch. On a
 * first launch, it stores the start parameters in finContext, dispatches appLaunch with the page
 * URL, hands the page parameters to onServiceReadyDone and then calls onActive through the host's
 * AIDL API. On a relaunch, it uses the current page and the ReLaunchMode to decide whether to
 * rebuild the parameters; if so, it dispatches reLaunch and sends the parameters to the service JS
 * bridge. Either way, it then reports a hot start or a page error.
 */
package com.syvonix.lib.applet.main.launch2

import android.view.View
import com.google.gson.JsonObject
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.ext.ExtensionUtils
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.ReLaunchMode
import org.json.JSONObject

class PageLoadState(
    host: Host,
    private val reLaunch: Boolean
) : AbsFinAppletState(host) {

    private fun hideLoadingView() {
        loadingPage?.visibility = View.GONE
    }

    /**
     * The loading view is hidden unless a loading callback is registered and asks to show custom
     * content for this applet.
     */
    private fun startLoading() {
        (FinAppProcessClient.appletLoadingCallback)?.let {
            if (!it.shouldShowCustomContent(finAppInfo)) {
                hideLoadingView()
            }
        } ?: hideLoadingView()

        if (reLaunch) {
            notifyServiceReady()
        } else {
            initStartParams()
            host.invokeAidlServerApi("onActive") { onActive(finAppInfo.appId) }
        }
    }

    private fun initStartParams() {
        val startParams = finAppInfo.startParams
        // Without start params, no page params are built: appLaunch carries rootPath, and
        // onServiceReadyDone receives a null string.
        val v = if (startParams == null) {
            finContext.startParams = null
            val missPage: String = appConfig.rootPath
            sendAppLaunch("appLaunch", missPage)
            null
        } else {
            finContext.startParams = startParams.deepCopy()
            buildPageParams(false)
        }
        hostRuntime.onServiceReadyDone(v?.toString(), false)
    }

    private fun notifyServiceReady() {
        fun doReadyGo() {
            finContext.startParams = finAppInfo.startParams?.deepCopy()
            val v = buildPageParams(true)
            // The object is empty when no page URL, query or referrerInfo was given. In that case
            // nothing reaches the bridge, although the reLaunch event has already been dispatched.
            if (v.entrySet().size > 0) {
                hostRuntime.sendToServiceJSBridge("onServiceReadyDone", v.toString(), 0)
            }
        }
        // With a current page, the parameters are rebuilt only if shouldRelaunch agrees. With no
        // page, they are always rebuilt. Both paths then report the hot start.
        val pageExists = pageManager?.getCurrentPage() != null
        if (pageExists) {
            if (shouldRelaunch()) {
                doReadyGo()
            }
            reportHotStart(null)
        } else {
            doReadyGo()
            reportHotStart(null)
        }
    }

    /**
     * Has to be evaluated before doReadyGo overwrites finContext.startParams, because
     * ONLY_PARAMS_DIFF compares the new finAppInfo.startParams against the previously applied
     * ones.
     */
    private fun shouldRelaunch(): Boolean {
        val strategy = ReLaunchMode.valueOf(finAppInfo.reLaunchMode)
        return when (strategy) {
            ReLaunchMode.NEVER -> false
            ReLaunchMode.ALWAYS -> true
            // Absent or empty new params never cause a relaunch. Otherwise, a relaunch happens
            // when there are no stored params or when the page URL, query or referrerInfo differs.
            // For example, the same pageURL with query a=1 versus a=2 returns true.
            ReLaunchMode.ONLY_PARAMS_DIFF -> {
                finAppInfo.startParams?.let {
                    val pageUrl = it.pageURL
                    val query = it.launchParams
                    val referrerInfo = it.referrerInfo
                    if (pageUrl.isNullOrBlank() && query.isNullOrBlank() && ExtensionUtils.isNullOrEmpty(referrerInfo)) {
                        return false
                    }
                    return finContext.startParams?.let { currentParams ->
                        pageUrl != currentParams.pageURL
                                || query != currentParams.launchParams
                                || referrerInfo != currentParams.referrerInfo
                    } ?: true
                } ?: false
            }
            // Relaunches whenever any of page URL, query or referrerInfo is given, no matter what
            // was applied before.
            ReLaunchMode.PARAMS_EXIST -> {
                finAppInfo.startParams?.let {
                    return !(it.pageURL.isNullOrBlank()
                            && it.launchParams.isNullOrBlank()
                            && ExtensionUtils.isNullOrEmpty(it.referrerInfo))
                } ?: false
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        startLoading()
    }

    /**
     * Builds the parameters sent to the service and dispatches the launch event on the way. For
     * example, /pages/index becomes pages/index.html in the event URL and pages/index in path.
     */
    private fun buildPageParams(isRelaunch: Boolean): JsonObject {
        val startParams = finAppInfo.startParams
        var page = startParams?.pageURL
        val pageParam = JsonObject()
        if (page.isNullOrBlank()) {
            // 如果未指定页面路径,将rootPath作为startPath
            page = appConfig.rootPath
            // 不设置path参数
        } else {
            // 如果指定了页面路径
            if (page!!.startsWith("/")) {
                page = page!!.substring(1)
            }
            if (!page!!.endsWith(".html")) {
                page = "$page.html"
            }
            pageParam.addProperty("path", page!!.removeSuffix(".html"))

            // The back-to-home flag is set only when a page is given; it is true unless the
            // normalized page is the root path.
            appConfig.showBackToHomePage = !(appConfig.isRootPath(page!!))
        }

        val query = startParams?.launchParams
        // A null query adds nothing, but an empty query still appends a bare ?.
        val pagePath = "$page${if (query == null) "" else "?$query"}"

        if (isRelaunch) {
            sendAppLaunch("reLaunch", pagePath)
        } else {
            sendAppLaunch("appLaunch", pagePath)
        }

        if (!query.isNullOrBlank()) {
            // Pairs with no = or with a leading = are skipped, and only the first two split parts
            // are used. For example, a=1&b=2=3 gives query {a:1,b:2}. A repeated key keeps its
            // last value.
            val queryPairs = query.split("&".toRegex()).toTypedArray()
            val queryParam = JsonObject()
            for (s in queryPairs) {
                if (s.indexOf("=") > 0) {
                    val queryKV = s.split("=".toRegex())
                    queryParam.addProperty(queryKV[0], queryKV[1])
                }
            }
            pageParam.add("query", queryParam)
        }
        startParams?.referrerInfo?.let { referrerInfo ->
            pageParam.add("referrerInfo", referrerInfo)
        }

        return pageParam
    }

    /**
     * Resumes the page manager, then enters the hot_start state for the current page. If that page
     * has an error, it enters the page-error state instead and flags a load error on the host.
     * Both callers here pass a null linkPath, so an empty link is used.
     */
    private fun reportHotStart(linkPath: String?) {
        pageManager?.setPaused(false)
        val pageInfo = pageManager?.getCurrentPage()?.pageCore
        val error = pageInfo?.getError()
        if (error == null) {
            eventQueue.enterPageLoadState("hot_start", linkPath ?: "", pageInfo?.getPageId())
        } else {
            eventQueue.enterPageErrorState(pageInfo!!, error)
            host.setLoadError(true)
        }
    }

    private fun sendAppLaunch(
        action: String,
        url: String
    ) {
        host.dispatchEvent(action, JSONObject().put("url", url).toString())
    }
}
