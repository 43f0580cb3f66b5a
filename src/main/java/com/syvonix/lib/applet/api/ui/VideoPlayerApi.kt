/*
 * Applies video-element calls to a page's video container and holds the page lookup used by the
 * cover, HTML web-view, native component, picker and video APIs. invoke resolves the page core,
 * requires a non-empty "videoPlayerId", and picks the action for the event before switching to the
 * UI thread. There it runs the action on videoPlayerContainer and reports success.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.page.BasePage
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.VideoActionFour
import com.syvonix.lib.applet.page.VideoActionOne
import com.syvonix.lib.applet.page.VideoActionThree
import com.syvonix.lib.applet.page.VideoActionTwo
import org.json.JSONObject

/**
 * The service's video elements: each call ("videoPlayerId" and the element's attributes, or an
 * operation's "type") acts on the video layer of the page it names ("webviewId", else the current
 * page).
 */
class VideoPlayerApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = APIS

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageCore = host.targetPageCore(event, param, callback) ?: return
        // optString gives "" for a missing id, which the check below rejects.
        val id = param.optString("videoPlayerId")
        if (id.isEmpty()) {
            callback.onFail(apiFail(event, "no videoPlayerId"))
            return
        }
        // operateVideoPlayer falls to else and receives the full params, operation "type"
        // included. removeVideoPlayer passes only "videoType", with "video" when absent.
        val action: (VideoPlayerContainer) -> Unit = when (event) {
            "insertVideoPlayer" -> VideoActionOne(id, param.toString())
            "updateVideoPlayer" -> VideoActionThree(id, param.toString())
            "removeVideoPlayer" -> VideoActionFour(id, param.optString("videoType", "video"))
            else -> VideoActionTwo(id, param.toString())
        }
        host.activity.runOnUiThread {
            // Success is reported as soon as the action returns; the container does not report
            // back through this callback.
            action(pageCore.videoPlayerContainer)
            callback.onSuccess(apiOk(event))
        }
    }

    private companion object {
        val APIS = arrayOf("insertVideoPlayer", "updateVideoPlayer", "removeVideoPlayer", "operateVideoPlayer")
    }
}

/** The page a component call names ("webviewId"), else the current page; with none, the call fails. */
internal fun Host.targetPageCore(event: String, param: JSONObject, callback: ICallback): PageCore? =
    targetPage(event, param, callback)?.pageCore

/**
 * With no page manager, or no page for the given id or current page, the result is null.
 */
internal fun Host.targetPage(event: String, param: JSONObject, callback: ICallback): BasePage? {
    val pageManager = getPageManager()
    val page = if (param.has("webviewId")) {
        pageManager?.getPage(param.optInt("webviewId"))
    } else {
        pageManager?.getCurrentPage()
    }
    // The callback is failed here with "no page", so callers only need to return on null.
    if (page == null) {
        callback.onFail(apiFail(event, "no page"))
    }
    return page
}
