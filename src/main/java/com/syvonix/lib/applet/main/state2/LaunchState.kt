/*
 * Final launch state. onCreate marks the launch end on finContext and reports success to the
 * runtime. It also reports success to the main process through sendFailure with true and code 0.
 * It then either calls the open callback or marks the page ready, and records a detailed launch
 * event. Last, it removes the loading view unless custom loading content is still in place, and
 * either hands a pending applet to the event queue or hides the loading page.
 */
package com.syvonix.lib.applet.main.state2

import android.view.View
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix

class LaunchState(
    host: Host,
    private val startType: String,
    private val pagePath: String,
    private val scene: Int?
) : AbsFinAppletState(host) {
    /**
     * For offline web, paths under the local pages prefix are cut to start at their first src/
     * segment, so a path whose only src/ begins src/pages/index.html yields src/pages/index.html.
     * Other offline paths are kept as given. Paths that are not offline web go through
     * removeHtmlSuffix and getPathWithoutQuery.
     */
    private fun resolvePagePath(path: String?): String {
        var _pagePath = path.orEmpty()
        if (finAppInfo.isOfflineWeb) {
            if (path.isNotEmpty()) {
                // 仅处理离线 web 域名下的地址
                if (path!!.startsWith("https://localpages.example")) {
                    _pagePath = path.substringAfter(path.substringBefore("src/", path), path)
                }
            }
        } else {
            _pagePath = _pagePath.removeHtmlSuffix().getPathWithoutQuery()
        }
        return _pagePath
    }

    private fun notifyAppletOpen() {
        // 冷启动时回调小程序打开，否则标记小程序已就绪
        if (startType == "cold_start") {
            FinAppProcessClient.appletOpenCallback
                ?.onAppletOpen(activity2, finAppInfo.appId, finAppInfo)
        } else {
            // For any other start type, the pagePath given to this state is reported as ready.
            host.onPageReady(pagePath)
        }
    }

    private fun reportLaunchEvent() {
        val _pagePath = resolvePagePath(finAppInfo.startParams?.pageURL)
        // Runs after onAppLaunchEnd in onCreate, so getAppLaunchDuration covers the launch up to
        // that point. The page path comes from the start parameters, not from pagePath.
        eventRecorder.insertDetailedEvent(
            finAppInfo.appId.orEmpty(),
            finAppInfo.appVersion.orEmpty(),
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion.orEmpty(),
            finAppInfo.groupId.orEmpty(),
            finAppInfo.finStoreConfig.apiServer,
            finContext.getAppLaunchDuration(),
            "",
            System.currentTimeMillis(),
            startType,
            _pagePath,
            finAppInfo.from
            )
    }

    private fun removeLoadingView() {
        host.containerLayout.removeView(host.getLoadingView())
    }

    override fun onCreate() {
        super.onCreate()
        finContext.onAppLaunchEnd(
            startType == "cold_start",
            pagePath,
            scene
        )
        hostRuntime.reportEvent("success")
        // The start's callback, kept by the main process, hears that the applet opened.
        host.invokeAidlServerApi("onAppSuccess") { sendFailure(true, finAppInfo.appId, 0, "") }

        notifyAppletOpen()
        reportLaunchEvent()

        val loadingCallback = FinAppProcessClient.appletLoadingCallback
        if (loadingCallback?.shouldShowCustomContent(finAppInfo) == true) {
            // 使用自定义加载内容时，仅在 AppHost 已移除视图时移除加载视图
            if (host is AppHost && (host as AppHost).isViewRemoved()) {
                removeLoadingView()
            }
        } else {
            removeLoadingView()
        }

        // 处理等待打开的小程序，否则隐藏加载状态
        val applet = hostRuntime
            .finAppDownloader
            .findApplet(finAppInfo.appId, finAppInfo.appType)
        // With no cached applet, nothing is pushed and the loading state is hidden.
        if (applet != null) {
            // started is cleared after the handoff so the pending applet is pushed once. When the
            // runtime is not started, the loading page is hidden instead.
            if (hostRuntime.started) {
                eventQueue.enterDownloadedAppletState(applet, hostRuntime.finAppletEventCallback)
                hostRuntime.started = false
            } else {
                host.loadingPage?.visibility = View.GONE
            }
        } else {
            host.loadingPage?.visibility = View.GONE
        }
    }
}
