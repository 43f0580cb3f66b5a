/*
 * Hosts native live-streaming pusher views inside an applet page and connects them to the page's
 * script side. Page API calls arrive as JSON strings in showLivePusher, updateLivePusher,
 * removeLivePusher and invokeLivePusherTask. Each one parses the string, finds the pusher by
 * nativeViewId through livePusherViews and LivePusherManager, and answers through a pageCore
 * callback or event. addLivePusher wraps each new pusher view in a FrameLayout tagged with its
 * nativeViewId, registers it, and ties it to picture-in-picture handling through a
 * LivePusherContext. Page visibility (onPageResume, onPageHide) and host lifecycle (the observer's
 * onResume and onPause) stop and restart preview and pushing, recording on each pusher whether to
 * push again on resume.
 */
package com.syvonix.lib.applet.media.video.callback

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.callback.live.LivePusherContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PipStateListener
import com.syvonix.lib.applet.widget.AppletWidgetView
import org.json.JSONObject

/**
 * Takes the Host for its activity, its lifecycle registry and the picture-in-picture calls made on
 * its behalf.
 */
@SuppressLint("ViewConstructor")
class LivePusherContainer(private val host: Host) : AppletWidgetView(host.activity) {

    /**
     * Set by onPageResume and cleared by onPageHide. The host-lifecycle onResume restarts pushers
     * only while this is true, so coming back to the app does not resume a page that is hidden.
     */
    private var pageResumed = false

    /**
     * Keyed by nativeViewId and holds the inner pusher view, not its tagged wrapper.
     * showLivePusher adds an entry only while this map is empty.
     */
    val livePusherViews = mutableMapOf<String, View>()
    /**
     * Reads through the lateinit pageCore, so it throws if read before attachPageCore.
     */
    val pageCoreId: Int
        get() = pageCore.getPageCoreId()

    private lateinit var pageCore: PageCore
    /**
     * Sent as the data argument when the container itself starts or stops preview and pushing on
     * lifecycle changes, in place of the page-supplied data that dispatchTask forwards.
     */
    private val controlParams = mapOf("CONTROL_TYPE" to "byPageLifecycle")
    /**
     * Name of a boolean stored on each pusher. updatePusherState writes it on pause, and
     * resumePushers reads it to decide whether to call livePusherStart again.
     */
    private val autoPushKey = "autoPushIfResume"

    /**
     * Called from attachPusherToPip once the pusher context is attached, so page navigation events
     * reach that context.
     */
    private fun setPictureInPLaunchListener(
        pusherContext: LivePusherContext,
    ) {
        pageCore.setPipStateListener(PipModeListener(pusherContext))
    }

    /**
     * Relays page navigation to one pusher context. A shown page refreshes the PiP state only when
     * this context is the one currently in PiP mode. Pop and push are handled only when the
     * pusher's properties enable pop or push mode, and null properties count as not enabled.
     */
    private class PipModeListener(
        private val pusherContext: LivePusherContext,
    ) : PipStateListener {

        override fun onPageShown(openType: String) {
            FLog.d(TAG_PIP, "onShow : $openType")
            if (PlayerWindowManager.getLivePusherInPipMode() == pusherContext) {
                pusherContext.updatePipState(pusherContext, true)
            }
        }

        override fun onPop() {
            super.onPop()
            FLog.d(TAG_PIP, "onPop")
            val properties = pusherContext.getProperties()
            if (properties?.isPopMode == true) {
                pusherContext.handlePagePop()
            }
        }

        override fun onPush() {
            super.onPush()
            FLog.d(TAG_PIP, "onPush")
            val properties = pusherContext.getProperties()
            if (properties?.isPushMode == true) {
                pusherContext.handlePagePush(false)
            }
        }
    }

    /**
     * Fails the callback when params is null or no view is registered under its nativeViewId. On
     * success the pusher is destroyed first, then its wrapper and its map entry are removed, and
     * the callback reports ok.
     */
    fun removeLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "removeLivePusher params=$params callbackId=$callbackId")
        if (params != null) {
            val jsonObject = JSONObject(params)

            val nativeViewId = jsonObject.optString("nativeViewId")

            val livePusherView = livePusherViews[nativeViewId]
            if (livePusherView != null) {
                LivePusherManager.destroyPusher(context, nativeViewId, livePusherView)
                // The pusher view sits inside a FrameLayout tagged with nativeViewId (see
                // addLivePusher), so the wrapper, not the pusher view, is found by tag and
                // removed.
                removeView(findViewWithTag(nativeViewId))
                livePusherViews.remove(nativeViewId)
                pageCore.invokeCallback(callbackId, apiOkString("removeLivePusher"))
            } else {
                pageCore.invokeCallback(callbackId, apiFailString("removeLivePusher"))
            }
        } else {
            pageCore.invokeCallback(callbackId, apiFailString("removeLivePusher"))
        }
    }

    /**
     * The result is reported asynchronously. addLivePusher calls back with false at once on
     * failure, with true at once for an id already registered, or with true 200 ms after the
     * pusher signals permission completion. reportShowResult then routes the result as an embedded
     * event or a callback.
     */
    fun showLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "showLivePusher params=$params callbackId=$callbackId")
        val lpsParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("showLivePusher"))
            return
        }

        // Allows one pusher per container: any registered pusher, even one with a different
        // nativeViewId, makes this call fail with errno 1107001.
        if (livePusherViews.isNotEmpty()) {
            reportDuplicatePusher(lpsParams, callbackId)
            FLog.d(TAG, "showLivePusher one more apiFailString")
            return
        }
        addLivePusher(lpsParams) {
            FLog.d(TAG, "onPusherViewComplete  isPusherViewComplete=$it")
            reportShowResult(lpsParams, callbackId, it)
        }
    }

    /**
     * Needs both a registered view and a pusher from LivePusherManager for the nativeViewId.
     * Otherwise the callback fails and nothing changes.
     */
    fun updateLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateLivePusher params=$params callbackId=$callbackId")
        val lpuParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("updateLivePusher"))
            return
        }

        val livePusherView = livePusherViews[lpuParams.nativeViewId]
        if (livePusherView == null) {
            pageCore.invokeCallback(callbackId, apiFailString("updateLivePusher"))
            return
        }
        val livePusher = LivePusherManager.getPusher(lpuParams.nativeViewId)

        if (livePusher != null) {
            // Round-trips the generic params through JSON to get a typed LivePusherParams. If that
            // yields null, visibility is left as it is, but onUpdateLivePusher still receives the
            // null.
            val p = gSon.fromJson(gSon.toJson(lpuParams.params), LivePusherParams::class.java)
            if (p != null) {
                // The same-layer flag comes from the tag set at creation, not from the update
                // request, so an update keeps the display mode chosen at creation. It is copied
                // into lpuParams before onUpdateLivePusher reads them.
                val isSameLayer = livePusherView.getTag(R.id.fin_live_same_layer) as? Boolean
                    ?: false
                lpuParams.isSameLayer = isSameLayer
                updatePusherVisibility(livePusherView, isSameLayer, p.hide)
            }

            livePusher.onUpdateLivePusher(context, p, lpuParams, livePusherView)

            // Layout changes only when the request carries a style, and they are applied after the
            // pusher has processed the update.
            updatePusherLayout(lpuParams)
            pageCore.invokeCallback(callbackId, apiOkString("updateLivePusher"))
        } else {
            pageCore.invokeCallback(callbackId, apiFailString("updateLivePusher"))
        }
    }

    /**
     * Lifecycle observation follows window attachment, and onDetachedFromWindow removes it again,
     * so host pause and resume reach this container only while it is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        host.lifecycleRegistry.addObserver(lifecycleObserver)
    }

    /**
     * Tears down every pusher: it is destroyed, its context is taken out of LivePusherManager, and
     * that context is closed only if it is not yet closed and is the one currently in PiP mode.
     * Clearing the map afterwards makes later update, remove and task calls find nothing.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        livePusherViews.forEach {
            LivePusherManager.destroyPusher(context, it.key, it.value)
            val livePusherView = LivePusherManager.removePusherView(it.key)
            if (livePusherView != null &&
                !livePusherView.isClosed() &&
                livePusherView == PlayerWindowManager.getLivePusherInPipMode()
            ) {
                livePusherView.close()
            }
        }
        livePusherViews.clear()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    /**
     * For each pusher, a new event handler is created, the pusher is told the page resumed, and
     * preview restarts. Pushing restarts only if the stored autoPushIfResume flag is true and the
     * pusher state is 34. isByOuter is true from onPageResume and false from the host lifecycle
     * observer.
     */
    private fun resumePushers(isByOuter: Boolean) {
        livePusherViews.forEach {
            val livePusher = LivePusherManager.getPusher(it.key)
            val eventHandler = livePusher?.onCreateEventHandler(context, it.key, it.value)
            livePusher?.onPageResume(isByOuter)
            eventHandler?.livePusherStartPreview(controlParams, NativeViewCallback())
            if (livePusher?.getBooleanValue(autoPushKey) == true
                && livePusher.state == 34
            ) {
                eventHandler?.livePusherStart(controlParams, NativeViewCallback())
            }
        }
    }

    /**
     * The counterpart of resumePushers: it notifies each pusher of the pause, then
     * updatePusherState records whether to push again and stops either the push or only the
     * preview.
     */
    private fun pausePushers(isByOuter: Boolean) {
        livePusherViews.forEach {
            val livePusher = LivePusherManager.getPusher(it.key)
            val eventHandler = livePusher?.onCreateEventHandler(context, it.key, it.value)
            livePusher?.onPagePause(isByOuter)
            updatePusherState(livePusher, eventHandler)
        }
    }

    fun onPageResume() {
        pageResumed = true
        resumePushers(true)
    }

    /**
     * Stores true when the pusher is active (state 32 or 37), or when it has autopush set and is
     * in state 34; otherwise it stores false. Example: state 34 with autopush true stores true, so
     * the next resume calls livePusherStart. State 34 without autopush stores false. Active
     * pushers get livePusherStop; all others get only livePusherStopPreview. A null pusher stores
     * nothing.
     */
    private fun updatePusherState(
        livePusher: ILivePusher?,
        eventHandler: ILivePusher.EventHandler?
    ) {
        if (isPusherActive(livePusher) ||
            livePusher?.livePusherParams?.autopush == true && livePusher.state == 34
        ) {
            livePusher?.setBooleanValue(autoPushKey, true)
        } else {
            livePusher?.setBooleanValue(autoPushKey, false)
        }
        if (isPusherActive(livePusher)) {
            eventHandler?.livePusherStop(controlParams, NativeViewCallback())
        } else {
            eventHandler?.livePusherStopPreview(controlParams, NativeViewCallback())
        }
    }

    /**
     * Pusher contexts hear about the hide only if the page was resumed, with true passed when the
     * pusher state is 37. pageResumed is cleared before pausing, so the host onResume will not
     * restart pushers on a hidden page. pausePushers runs in either case.
     */
    fun onPageHide() {
        if (pageResumed) {
            livePusherViews.keys.forEach { pusherId ->
                val livePusherView = LivePusherManager.getPusherView(pusherId)
                val livePusher = livePusherView?.getLivePusher()
                livePusherView?.handlePageHide(livePusher?.state == 37)
            }
        }
        pageResumed = false
        pausePushers(true)
    }

    /**
     * A host pause always pauses pushers, but a host resume restarts them only while the page
     * itself is resumed.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            super.onPause()
            pausePushers(false)
        }

        override fun onResume() {
            super.onResume()
            if (pageResumed) {
                resumePushers(false)
            }
        }
    }

    /**
     * True exactly when the state is 32 or 37. A null pusher gives false, because the second
     * operand then compares null with 37.
     */
    private fun isPusherActive(livePusher: ILivePusher?): Boolean {
        return livePusher != null && livePusher.state == 32 ||
                livePusher?.state == 37
    }

    /**
     * 多个实例时，向H5反馈错误消息
     */
    private fun reportDuplicatePusher(
        lpsParams: ShowNativeViewParams,
        callbackId: String?
    ) {
        // The same code and message also go out as a pusher error event through sendPusherEvent,
        // whatever the display mode.
        val errorMap = mapOf(
            "errMsg" to "can insert only one pusher",
            "errno" to 1107001
        )
        sendPusherEvent(
            EVENT_PUSHER_ERROR,
            lpsParams.nativeViewId,
            errorMap
        )
        val jsonObject = JSONObject()
        jsonObject.put("errMsg", "showLivePusher:fail can insert only one pusher")
        jsonObject.put("errno", 1107001)
        val errorString = jsonObject.toString()
        // Same-layer pushers get the failure as an event named from their nativeViewId, and
        // callbackId is not used. Other pushers get it through callbackId.
        if (lpsParams.isSameLayer) {
            pageCore.sendEvent(EmbeddedManager.eventNameOf(lpsParams.nativeViewId), errorString)
        } else {
            pageCore.invokeCallback(callbackId, errorString)
        }
    }

    /**
     * Same-layer pushers answer through an event named from nativeViewId, and others through
     * callbackId. Whether the answer is ok or fail follows isPusherViewComplete.
     */
    private fun reportShowResult(
        lpsParams: ShowNativeViewParams,
        callbackId: String?,
        isPusherViewComplete: Boolean
    ) {
        FLog.d(TAG, "showLivePusher  isSuccess=$isPusherViewComplete isSameLayer=${lpsParams.isSameLayer}")
        if (lpsParams.isSameLayer) {
            if (isPusherViewComplete) {
                pageCore.sendEvent(
                    EmbeddedManager.eventNameOf(lpsParams.nativeViewId),
                    apiOkString("showLivePusher")
                )
            } else {
                pageCore.sendEvent(
                    EmbeddedManager.eventNameOf(lpsParams.nativeViewId),
                    apiFailString("showLivePusher")
                )
            }
        } else {
            if (isPusherViewComplete) {
                pageCore.invokeCallback(callbackId, apiOkString("showLivePusher"))
            } else {
                pageCore.invokeCallback(callbackId, apiFailString("showLivePusher"))
            }
        }
    }

    /**
     * All pusher notifications go out under a single page event name. The specific event type,
     * nativeViewId and detail are wrapped in a NativeViewEvent and serialized by Gson.
     */
    fun sendPusherEvent(eventName: String, nativeViewId: String, detail: Map<String, Any>) {
        val nativeViewEvent = NativeViewEvent(
            eventName,
            nativeViewId,
            detail
        )
        pageCore.sendEvent("custom_event_onLivePusherTask", gSon.toJson(nativeViewEvent))
    }

    /**
     * Turns native pusher callbacks into page events tagged with nativeViewId. A state change
     * whose code equals the Int 1001 first closes all PiP windows on the host; a Long or Double
     * 1001 does not match. A state change carrying the onPusherPermissionComplete key goes to
     * onComplete instead of the page, which is how addLivePusher learns that creation has
     * finished.
     */
    private fun createPusherCallback(
        nativeViewId: String,
        onComplete: (Map<String, Any>) -> Unit
    ): ILivePusher.Callback {
        return object : ILivePusher.Callback {
            override fun onStateChange(params: Map<String, Any>) {
                if (params.containsKey("code") && params["code"] == 1001) {
                    PlayerWindowManager.closeAllPipMode(host)
                }
                if (params.containsKey("onPusherPermissionComplete")) {
                    FLog.d(TAG, "onPusherPermissionComplete")
                    onComplete.invoke(params)
                } else {
                    sendPusherEvent(
                        EVENT_PUSHER_STATECHANGE, nativeViewId, params
                    )
                }
            }

            override fun onAudioVolumeNotify(params: Map<String, Any>) {
                sendPusherEvent(
                    EVENT_PUSHER_AUDIOVOLUMENOTIFY,
                    nativeViewId,
                    params
                )
            }

            override fun onBgmComplete() {
                sendPusherEvent(
                    EVENT_PUSHER_BGMCOMPLETE,
                    nativeViewId,
                    emptyMap()
                )
            }

            override fun onBgmProgress(params: Map<String, Any>) {
                sendPusherEvent(
                    EVENT_PUSHER_BGMPROGRESS, nativeViewId, params
                )
            }

            override fun onBgmStart() {
                sendPusherEvent(
                    EVENT_PUSHER_BGMSTART,
                    nativeViewId,
                    emptyMap()
                )
            }

            override fun onError(params: Map<String, Any>) {
                sendPusherEvent(
                    EVENT_PUSHER_ERROR,
                    nativeViewId,
                    params
                )
            }

            override fun onNetStatus(params: Map<String, Any>) {
                sendPusherEvent(
                    EVENT_PUSHER_NETSTATUS, nativeViewId, params
                )
            }
        }
    }

    /**
     * An id that is already registered reports success without creating anything. A null context
     * or a null result from createPusher reports false. On success, completion is not reported
     * here but later, from the pusher's permission-complete state change.
     */
    private fun addLivePusher(params: ShowNativeViewParams, onComplete: (Boolean) -> Unit) {
        if (livePusherViews.containsKey(params.nativeViewId)) {
            onComplete.invoke(true)
            return
        }
        val ctx = context
        if (ctx == null) {
            onComplete.invoke(false)
            return
        }
        val p = gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
        var isPipSrcTheSame = false
        // Before creating, any pusher in PiP mode is closed. isPipSrcTheSame records whether that
        // pusher had the same id, built from the page and the URL, so the new context can refresh
        // its PiP state. An empty id leaves it false.
        val id = LivePusherContext.createPusherId(pageCore, p?.url)
        if (id.isNotEmpty()) {
            isPipSrcTheSame = PlayerWindowManager.getLivePusherInPipMode()?.getPusherId() == id
        }
        PlayerWindowManager.closeLivePusherPipMode(host = host)

        val livePusher = LivePusherManager.createPusher(pageCore.host, params.nativeViewId)
        if (livePusher != null) {
            val livePusherView =
                livePusher.onCreateLivePusher(
                    context,
                    p,
                    params,
                    createPusherCallback(params.nativeViewId) {
                        // Posted on this view, so the result is delivered on the main thread 200
                        // ms after the permission signal.
                        postDelayed({ onComplete.invoke(true) }, 200)
                    })
            val p2 = params.style
            FLog.d("LivePusherContainer", "addLivePusher style=$p2")
            // Style values go through dp2px, and a missing width, height, left or top becomes 0.
            // For example, a style with no height gives the wrapper a height of 0.
            val layoutParams = FrameLayout.LayoutParams(
                p2?.width?.dp2px(context).orZero(),
                p2?.height?.dp2px(context).orZero()
            ).apply {
                leftMargin = p2?.left?.dp2px(context).orZero()
                topMargin = p2?.top?.dp2px(context).orZero()
            }

            // Stored on the view so that updateLivePusher can later read the same-layer flag
            // chosen at creation.
            livePusherView.setTag(R.id.fin_live_same_layer, params.isSameLayer)
            updatePusherVisibility(livePusherView, params.isSameLayer, p?.hide)

            // The pusher view fills a wrapper tagged with nativeViewId. The style layout params go
            // on this wrapper, and removeLivePusher and updatePusherLayout find it by this tag.
            val layout = FrameLayout(context)
            layout.setTag(params.nativeViewId)
            layout.addView(livePusherView, FrameLayout.LayoutParams(-1, -1))

            addView(layout, layoutParams)
            livePusherViews[params.nativeViewId] = livePusherView

            attachPusherToPip(livePusher, livePusherView, isPipSrcTheSame)
        } else {
            onComplete.invoke(false)
        }
    }

    /**
     * hide=true makes the view INVISIBLE whatever the display mode. Otherwise same-layer pushers
     * stay INVISIBLE and all others are VISIBLE. INVISIBLE keeps the view's layout space, unlike
     * GONE.
     */
    private fun updatePusherVisibility(
        livePusherView: View,
        isSameLayer: Boolean,
        hide: Boolean?
    ) {
        FLog.d(TAG, "updateLivePusherView isSameLayer=$isSameLayer  hide=$hide")
        if (hide == true) {
            livePusherView.visibility = View.INVISIBLE
            return
        }
        if (isSameLayer) {
            livePusherView.visibility = View.INVISIBLE
        } else {
            livePusherView.visibility = View.VISIBLE
        }
    }

    /**
     * Changes the wrapper's existing FrameLayout params in place, then requests a layout. Nothing
     * happens when style is null, when the wrapper is not found, or when its params are of another
     * type.
     */
    private fun updatePusherLayout(params: ShowNativeViewParams) {
        val p = params.style
        FLog.d("LivePusherContainer", "updateLivePusherLocation style=$p")
        if (p != null) {
            val pusher = findViewWithTag<View>(params.nativeViewId)
            (pusher?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                width = p.width?.dp2px(context).orZero()
                height = p.height?.dp2px(context).orZero()
                leftMargin = p.left?.dp2px(context).orZero()
                topMargin = p.top?.dp2px(context).orZero()
            }
            pusher?.requestLayout()
        }
    }

    /**
     * Runs a page task against a registered pusher. Both the manager's pusher and this container's
     * view must exist for the nativeViewId, otherwise nothing is dispatched.
     */
    fun invokeLivePusherTask(params: String, callback: ICallback) {
        FLog.d(TAG, "invokeLivePusherTask $params")
        val taskParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val livePusher = LivePusherManager.getPusher(taskParams.nativeViewId)
        if (livePusher != null) {
            val livePusherView = livePusherViews[taskParams.nativeViewId]
            if (livePusherView != null) {
                val eventHandler =
                    livePusher.onCreateEventHandler(context, taskParams.nativeViewId, livePusherView)
                dispatchTask(eventHandler, taskParams, JsonCallbackAdapter(callback))
            }
        }
    }

    /**
     * Turns the handler's result maps into JSONObject for the page-facing ICallback.
     */
    private class JsonCallbackAdapter(private val callback: ICallback) : INativeView.ICallback {
        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }
    }

    /**
     * Maps the task's eventName to the handler method of the same name and passes the page's data
     * through unchanged. An unknown name does nothing and calls no callback.
     */
    private fun dispatchTask(
        eventHandler: ILivePusher.EventHandler,
        taskParams: InvokeNativeViewTaskParams,
        callback: INativeView.ICallback
    ) {
        val data = taskParams.data
        when (taskParams.eventName) {
            "livePusherStartPreview" -> eventHandler.livePusherStartPreview(
                data, callback
            )
            "livePusherStopPreview" -> eventHandler.livePusherStopPreview(
                data,
                callback
            )
            "livePusherStart" -> eventHandler.livePusherStart(data, callback)
            "livePusherStop" -> eventHandler.livePusherStop(data, callback)
            "livePusherPause" -> eventHandler.livePusherPause(data, callback)
            "livePusherSwitchCamera" -> eventHandler.livePusherSwitchCamera(
                data,
                callback
            )
            "livePusherToggleTorch" -> eventHandler.livePusherToggleTorch(
                data,
                callback
            )
            "livePusherSnapshot" -> eventHandler.livePusherSnapshot(
                data,
                callback
            )
            "livePusherPlayBGM" -> eventHandler.livePusherPlayBGM(
                data,
                callback
            )
            "livePusherPauseBGM" -> eventHandler.livePusherPauseBGM(
                data,
                callback
            )
            "livePusherStopBGM" -> eventHandler.livePusherStopBGM(
                data,
                callback
            )
            "livePusherResumeBGM" -> eventHandler.livePusherResumeBGM(
                data,
                callback
            )
            "livePusherSetBGMVolume" -> eventHandler.livePusherSetBGMVolume(
                data,
                callback
            )
            "livePusherResume" -> eventHandler.livePusherResume(
                data,
                callback
            )
            "livePusherSetMICVolume" -> eventHandler.livePusherSetMICVolume(
                data,
                callback
            )
            else -> {
            }
        }
    }

    /**
     * Wraps the pusher and its view in a LivePusherContext registered with LivePusherManager, then
     * attaches it. Its PiP state is refreshed when the pusher previously in PiP mode had the same
     * id, and the page PiP listener is installed. If no context is created, no listener is set.
     */
    private fun attachPusherToPip(
        livePusher: ILivePusher,
        view: View,
        isPipSrcTheSame: Boolean,
    ) {
        val pusherContext = LivePusherManager.createPusherView(
            host,
            livePusher, view, pageCore
        )
        if (pusherContext != null) {
            pusherContext.attach()
            if (isPipSrcTheSame) {
                // 同一个地址，刷新 pip 状态
                pusherContext.updatePipState(pusherContext, false)
            }

            setPictureInPLaunchListener(pusherContext)
        }
    }

    /**
     * Event types carried inside NativeViewEvent by sendPusherEvent. TAG_PIP keeps
     * picture-in-picture logging apart.
     */
    companion object {
        private const val TAG = "LivePusherContainer"
        private const val TAG_PIP = "LivePusherContainer-PIP"
        private const val EVENT_PUSHER_ERROR = "live_pusher_error"
        private const val EVENT_PUSHER_STATECHANGE = "live_pusher_statechange"
        private const val EVENT_PUSHER_AUDIOVOLUMENOTIFY = "live_pusher_audiovolumenotify"
        private const val EVENT_PUSHER_BGMCOMPLETE = "live_pusher_bgmcomplete"
        private const val EVENT_PUSHER_BGMPROGRESS = "live_pusher_bgmprogress"
        private const val EVENT_PUSHER_BGMSTART = "live_pusher_bgmstart"
        private const val EVENT_PUSHER_NETSTATUS = "live_pusher_netstatus"
    }

    /**
     * Must run before any member that reads pageCore, since the lateinit property throws
     * UninitializedPropertyAccessException if read earlier.
     */
    fun attachPageCore(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

}
