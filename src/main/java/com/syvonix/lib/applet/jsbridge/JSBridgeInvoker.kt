/*
 * Exposes JavaScript-callable entry points and routes each call to an IJSBridge. invokeHandler
 * first tries invokeSync. When that yields nothing, it replays the call asynchronously. That
 * replay runs on a lazily created background HandlerThread for the "innerAudio" event in a game
 * host, and on the main thread otherwise. The publish and web entry points only log and post their
 * work to the main thread. The background thread is released when the host lifecycle reports
 * onDestroy, and is never created again after that.
 */
package com.syvonix.lib.applet.jsbridge

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException

class JSBridgeInvoker(
    host: Host?,
    private val jsBridge: IJSBridge
) {
    /**
     * Created on demand by ensureHandlerThread and cleared by releaseHandlerThread; both fields
     * are only touched under the instance lock.
     */
    private var handlerThread: HandlerThread? = null
    private var threadHandler: Handler? = null
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Stays true once set, so a late innerAudio call cannot start a new thread after release.
     */
    private var isDestroyed = false

    /**
     * Read once at construction; a null host or missing app info counts as not a game.
     */
    private val isGame = host?.finAppInfo?.isGame ?: false

    init {
        //监听applet销毁
        host?.lifecycleRegistry?.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                releaseHandlerThread()
            }
        })
    }

    /**
     * 同步 jsbridge
     *
     * event 事件名称
     * params 参数
     * callbackId 回调ID
     */
    @JavascriptInterface
    @Throws(InterruptedException::class, JSONException::class)
    fun invokeHandler(event: String?, params: String?, callbackId: Int): String? {
        // Chatty events listed in shouldLogEvent are kept out of the debug log.
        if (shouldLogEvent(event)) {
            FLog.d(jsBridge.getBridgeTag(), "invoke event:$event params:$params callbackId:$callbackId")
        }
        // A non-empty string here means the API was handled synchronously.
        val result = jsBridge.invokeSync(event, params)
        if (result != null && result.isNotEmpty()) {
            //同步 api 有结果直接返回
            return result
        }
        // In a game host, innerAudio calls go to the dedicated thread; every other unhandled call
        // goes to the main looper.
        if (isGame && event == "innerAudio") {
            ensureHandlerThread()
            // If the thread was already released, threadHandler is null and the call is dropped
            // without any callback.
            threadHandler?.post {
                jsBridge.invokeAsync(event, params, callbackId.toString())
            }
        } else {
            mainHandler.post {
                //未实现转换为异步
                jsBridge.invokeAsync(event, params, callbackId.toString())
            }
        }
        // Only reached with a null or empty result, which is returned as is; the real answer is
        // delivered by invokeAsync using callbackId as a string.
        return result
    }

    /**
     * 异步 jsbridge
     *
     * event 事件名称
     * params 参数
     * viewIds 视图ID
     */
    @JavascriptInterface
    fun publishHandler(event: String?, params: String?, viewIds: String?) {
        if (shouldLogEvent(event)) {
            FLog.d(jsBridge.getBridgeTag(), "publish event:$event viewIds:$viewIds")
        }
        mainHandler.post {
            jsBridge.publish(event, params, viewIds)
        }
    }

    /**
     * web同步/异步
     */
    @JavascriptInterface
    fun webInvokeHandler(event: String?, params: String?, callbackId: Int) {
        if (shouldLogEvent(event)) {
            FLog.d(jsBridge.getBridgeTag(), "webInvoke event:$event params:$params callbackId:$callbackId")
        }
        mainHandler.post {
            jsBridge.webInvoke(event, params, callbackId.toString())
        }
    }

    /**
     * web 端发布事件
     */
    @JavascriptInterface
    fun webPublishHandler(event: String?, params: String?, viewIds: String?) {
        if (shouldLogEvent(event)) {
            FLog.d(jsBridge.getBridgeTag(), "webPublish event:$event viewIds:$viewIds")
        }
        mainHandler.post {
            jsBridge.webPublish(event, params, viewIds)
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, while release comes from the
     * lifecycle, so creation and teardown share this lock.
     */
    @Synchronized
    private fun ensureHandlerThread() {
        if (isDestroyed) {
            return
        }
        if (handlerThread == null) {
            val handlerThread = HandlerThread("JSInterface-HandlerThread")
            handlerThread.start()
            threadHandler = Handler(handlerThread.looper)
            this.handlerThread = handlerThread
        }
    }

    @Synchronized
    private fun releaseHandlerThread() {
        isDestroyed = true
        // quitSafely lets messages that are already due finish before the looper stops.
        handlerThread?.quitSafely()
        handlerThread = null
        threadHandler = null
    }

    /**
     * A null event matches no branch and is logged.
     */
    private fun shouldLogEvent(event: String?): Boolean = when (event) {
        "updateTraceEvents",
        "custom_event_vdSync",
        "addPerformance",
        "custom_event_consoleForwardLogs",
        "reportApmMonitor",
        "custom_event_vdSyncBatch" -> false
        else -> true
    }
}
