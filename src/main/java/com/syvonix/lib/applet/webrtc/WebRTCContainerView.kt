/*
 * A frame container that holds WebRTC surfaces for a page. sendEvent publishes a page event
 * through EventBridge with a signature, handing over eventHandler, which dispatches on the event
 * name. Inserting a video adds the given surface view with a layout taken from an optional
 * position, and updating a video rewrites only the layout values that changed. Every other handled
 * event just answers ok or fail through pageCore.invokeCallback, keyed by viewIds. A hierarchy
 * listener keeps the container visible only while it has at least one child.
 */
package com.syvonix.lib.applet.webrtc

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventBridge
import com.syvonix.lib.applet.signing.EventSigner
import com.syvonix.lib.applet.widget.AppletWidgetView
import org.json.JSONException

@SuppressLint("ViewConstructor")
class WebRTCContainerView(
    activity: FragmentActivity,
    private val pageCore: PageCore
) : AppletWidgetView(activity) {

    /**
     * Names outside the six listed ones fall through every branch, so no callback is sent for
     * them.
     */
    private val eventHandler = object : FinEventHandler {
        override fun invoke(event: String, viewIds: String?, params: Any?) {
            if (event == "insertWebRTCVideo") {
                insertVideo(event, viewIds, params)
            } else if (event == "updateWebRTCVideo") {
                updateVideo(event, viewIds, params)
            } else if (event == "removeWebRTCVideo") {
                removeVideo(event, viewIds, params)
            } else if (event == "insertWebRTCAudio") {
                insertAudio(event, viewIds, params)
            } else if (event == "updateWebRTCAudio") {
                updateAudio(event, viewIds, params)
            } else if (event == "removeWebRTCAudio") {
                removeAudio(event, viewIds, params)
            }
        }

        private fun insertVideo(event: String, viewIds: String?, params: Any?) {
            if (params != null) {
                // params must be a WebRTCVideo: its surfaceView is the view to host, and its
                // nested params carry the optional position.
                val params1 = (params as WebRTCVideo).params
                val surface = params.surfaceView
                val position = params1.position
                // Without a position the surface fills the container; with one, width, height,
                // left and top are converted from dp to pixels and applied as size and margins.
                val newVideoLP: FrameLayout.LayoutParams = if (position == null) {
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                } else {
                    val newWidth = context.dpToPx(position.width.toFloat())
                    val newHeight = context.dpToPx(position.height.toFloat())
                    val lp = FrameLayout.LayoutParams(newWidth, newHeight)
                    lp.leftMargin = context.dpToPx(position.left.toFloat())
                    lp.topMargin = context.dpToPx(position.top.toFloat())
                    lp
                }
                // Adding the child fires the hierarchy listener, which makes this container
                // visible.
                addView(surface, newVideoLP)
                pageCore.invokeCallback(viewIds, apiOkString(event))
            } else {
                pageCore.invokeCallback(viewIds, apiFailString(event))
            }
        }

        // Answers ok whenever params is present and fail when it is null.
        private fun removeVideo(event: String, viewIds: String?, params: Any?) {
            if (params != null) {
                pageCore.invokeCallback(viewIds, apiOkString(event))
            } else {
                pageCore.invokeCallback(viewIds, apiFailString(event))
            }
        }

        private fun updateVideo(event: String, viewIds: String?, params: Any?) {
            if (params != null) {
                val params1 = (params as WebRTCVideo).params
                val position = params1.position
                // A missing position leaves the layout untouched, but the event still answers ok.
                if (position != null) {
                    val surface = params.surfaceView
                    // The cast relies on the surface's parent being a FrameLayout, as it is for
                    // surfaces added by insertVideo.
                    val surfaceLp = surface.layoutParams as FrameLayout.LayoutParams
                    val oldWidth = surfaceLp.width
                    val oldHeight = surfaceLp.height
                    val oldLeft = surfaceLp.leftMargin
                    val oldTop = surfaceLp.topMargin
                    val newWidth = position.width.toPx(context)
                    val newHeight = position.height.toPx(context)
                    val newLeft = position.left.toPx(context)
                    val newTop = position.top.toPx(context)
                    // Only changed values are written, and layout is requested at most once. For
                    // example, if the left margin goes from 10 to 20 px and all else is equal,
                    // only leftMargin is set and requestLayout runs once; if nothing differs, no
                    // layout pass is requested.
                    var needLayout = false
                    if (newWidth != oldWidth) {
                        surfaceLp.width = newWidth
                        needLayout = true
                    }
                    if (newHeight != oldHeight) {
                        surfaceLp.height = newHeight
                        needLayout = true
                    }
                    if (newLeft != oldLeft) {
                        surfaceLp.leftMargin = newLeft
                        needLayout = true
                    }
                    if (newTop != oldTop) {
                        surfaceLp.topMargin = newTop
                        needLayout = true
                    }
                    if (needLayout) {
                        surface.requestLayout()
                    }
                }
                pageCore.invokeCallback(viewIds, apiOkString(event))
            } else {
                pageCore.invokeCallback(viewIds, apiFailString(event))
            }
        }

        // The audio events carry no view work here; each answers ok for non-null params and fail
        // for null.
        private fun insertAudio(event: String, viewIds: String?, params: Any?) {
            if (params != null) {
                pageCore.invokeCallback(viewIds, apiOkString(event))
            } else {
                pageCore.invokeCallback(viewIds, apiFailString(event))
            }
        }

        private fun removeAudio(event: String, viewIds: String?, params: Any?) {
            if (params != null) {
                pageCore.invokeCallback(viewIds, apiOkString(event))
            } else {
                pageCore.invokeCallback(viewIds, apiFailString(event))
            }
        }

        private fun updateAudio(event: String, viewIds: String?, params: Any?) {
            if (params != null) {
                pageCore.invokeCallback(viewIds, apiOkString(event))
            } else {
                pageCore.invokeCallback(viewIds, apiFailString(event))
            }
        }
    }

    init {

        // Ties visibility to whether the container holds children, so it shows as soon as a
        // surface is added.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                // childCount already reflects the removal, so the container hides only when the
                // last child is gone.
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    @Throws(JSONException::class)
    fun sendEvent(event: String, params: String?, viewIds: String?) {
        // Null or empty params fail at once and nothing is published.
        if (params.isNullOrEmpty()) {
            pageCore.invokeCallback(viewIds, apiFailString(event))
        } else {
            // The signature is computed from the same event, params and viewIds that are
            // published, and eventHandler is the handler that acts on the event.
            EventBridge.publish(
                pageCore.host,
                event,
                params,
                viewIds,
                eventHandler,
                EventSigner.signWithJsonKeys(
                    event, params, viewIds
                )
            )
        }
    }
}
