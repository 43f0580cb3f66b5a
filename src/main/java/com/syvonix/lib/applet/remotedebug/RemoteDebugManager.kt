/*
 * Bridges a remote debugging relay server and the WebView DevTools endpoints of the current
 * process. start checks its arguments and opens one relay WebSocket per server URL in parallel.
 * The first socket to open is kept and sends the encoded channel id. A network socket opens once
 * the WebView loader reports ready, while runtime and DOM page sockets open on demand through
 * reconnectRuntime and reconnectDom. Relay messages of type 0 are routed by target to the matching
 * local socket, or queued per type until it opens, and each local socket's text frames go back up
 * the relay wrapped with their target. Relay failures, disconnects or bad arguments end in stop
 * and a dialog offering to close the applet, and setHandler must follow start because start resets
 * handler mode.
 */
package com.syvonix.lib.applet.remotedebug

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Process
import android.os.RemoteException
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.debugger.WebViewLoader
import com.syvonix.lib.applet.debugger.bridge.DebugCommands
import com.syvonix.lib.applet.debugger.bridge.DevToolsConnectionHolder
import com.syvonix.lib.applet.debugger.inspector.protocol.model.DevToolsEvent
import com.syvonix.lib.applet.debugger.json.ObjectMapper
import com.syvonix.lib.applet.debugger.remotedebug.channel.ChannelEncoder
import com.syvonix.lib.applet.debugger.remotedebug.message.DevToolsMessage
import com.syvonix.lib.applet.debugger.remotedebug.message.DevToolsPayload
import com.syvonix.lib.applet.debugger.utils.ChannelNames
import com.syvonix.lib.applet.debugger.utils.LoadCallbacks
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.widget.ConfirmDialog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.EOFException
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Process-wide singleton that holds an Activity and a Host between start and stop; stop nulls
 * both, and the lint suppression covers the static Activity field.
 */
@SuppressLint("StaticFieldLeak")
object RemoteDebugManager {

    private const val TAG = "RemoteDebugManager"

    /**
     * Selects which socket, pending queue and lock queuePendingMessage and flushPendingMessages
     * work on; DOM is handled by their else branches.
     */
    enum class SocketType {
        NETWORK, RUNTIME, DOM
    }

    /**
     * Used only to show the exit dialog; set on every start, even when the argument checks then
     * fail, and cleared by stop.
     */
    private var activity: Activity? = null

    /**
     * Supplies closeApplet, the AIDL call and the appId used when the user confirms the exit
     * dialog.
     */
    private var host: Host? = null

    /**
     * Assigned in start only after the null check passes. It is the handshake payload sent by
     * attachServerSocket and the value a peerSocketClosed event must match. Reading it before a
     * valid start throws UninitializedPropertyAccessException.
     */
    private lateinit var channelId: String

    /**
     * Master gate, true from a valid start until the end of stop; connect and reconnect entry
     * points return early while it is false, and stop is a no-op then.
     */
    @Volatile
    private var enabled = false

    /**
     * Makes WebViewLoader.load and setDebuggingEnabled run once per process, across any number of
     * start/stop cycles.
     */
    private var webViewInitialized = false

    /**
     * Set when the WebView loader reports ready and never reset, so later starts open the network
     * socket at once instead of waiting for onReady.
     */
    private var autoConnectNetwork = false

    /**
     * Receives message code 1 for each runtime message, 4 for the DebugCommands.RUNTIME method, 3
     * when a relay socket attaches and 5 on stop.
     */
    private var handler: Handler? = null

    /**
     * Chooses how runtime-targeted relay messages are delivered: through handler when true,
     * through runtimeSocket otherwise.
     */
    private var handlerMode = false

    /**
     * Created fresh on each start and dropped by stop. It serves as both socket factory and DNS
     * for the local DevTools clients, and each local connect returns silently while it is null.
     */
    private var session: DebugSession? = null

    /**
     * The one relay socket that won in attachServerSocket; null while candidates are still
     * connecting or after a close, which onFailure uses to tell a candidate from the live link.
     */
    private var serverSocket: WebSocket? = null

    /**
     * Local DevTools sockets: network uses the inspector endpoint, while runtime and dom connect
     * to a specific page found through fetchPageList.
     */
    private var networkSocket: WebSocket? = null

    private var runtimeSocket: WebSocket? = null

    private var domSocket: WebSocket? = null

    /**
     * Set in onOpen of the matching socket and cleared by its close function; dispatchMessage
     * queues instead of sending while false. The DOM socket has no such flag and uses
     * currentPageId instead.
     */
    @Volatile
    private var networkOpen: Boolean = false

    @Volatile
    private var runtimeOpen: Boolean = false

    /**
     * Holds the webViewId the DOM socket is attached to once it opens. Non-null doubles as the DOM
     * socket's open flag and lets reconnectDom skip reconnecting to the same page.
     */
    @Volatile
    private var currentPageId: String? = null

    /**
     * Relay sockets started by connectServerSocket that have neither attached nor failed yet;
     * emptied once one attaches or stop runs.
     */
    private val connectingServerSockets: MutableList<WebSocket> = mutableListOf()

    /**
     * Each lock pairs one pending queue with its socket, so a flush of queued messages and a
     * direct send never interleave and messages keep arrival order.
     */
    private val networkLock = Any()
    private val runtimeLock = Any()
    private val domLock = Any()

    /**
     * Relay messages held while the matching local socket is not open yet; cleared on start and
     * stop, drained in order by flushPendingMessages.
     */
    private val pendingNetworkMessages by lazy { CopyOnWriteArrayList<String>() }

    private val pendingRuntimeMessages by lazy { CopyOnWriteArrayList<String>() }

    private val pendingDomMessages by lazy { CopyOnWriteArrayList<String>() }

    private val objectMapper by lazy { ObjectMapper() }

    /**
     * Used for relay connections only: 10-second connect, read and write timeouts, and a 20-second
     * ping that keeps an idle relay link alive and fails a dead one.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Stores activity and host first so an argument error can still show the exit dialog; a null
     * channelId or a null or empty URL list ends there without enabling anything. Otherwise it
     * drops old queues, creates a new DebugSession, starts the network socket now or when the
     * loader calls back, and opens one relay connection per URL. Example: with two URLs both
     * sockets are created and the first to open becomes serverSocket.
     */
    fun start(activity: Activity, host: Host, channelId: String?, serverUrls: List<String>?) {
        RemoteDebugManager.activity = activity
        RemoteDebugManager.host = host

        if (channelId == null) {
            FLog.e(TAG, "channelId is null!")
            notifyIllegalArgument()
            return
        }

        if (serverUrls.isNullOrEmpty()) {
            FLog.e(TAG, "serverUrls is null or empty!")
            notifyIllegalArgument()
            return
        }

        enabled = true

        pendingNetworkMessages.clear()
        pendingRuntimeMessages.clear()
        pendingDomMessages.clear()

        handlerMode = false

        this.channelId = channelId

        session = DebugSession()

        if (!webViewInitialized) {
            WebView.setDebuggingEnabled(true)
            // The connect is posted to the main thread and re-checks enabled, since stop can run
            // before the loader finishes.
            WebViewLoader.load(activity.applicationContext, object : LoadCallbacks.Listener {
                override fun onReady() {
                    MainThreadHandler.post {
                        autoConnectNetwork = true
                        if (enabled) {
                            connectNetworkSocket()
                        }
                    }
                }
            })
            webViewInitialized = true
        }

        // On a later start the loader has already reported ready, so the network socket is opened
        // directly; the null check avoids replacing one that is still present.
        if (autoConnectNetwork && networkSocket == null) {
            connectNetworkSocket()
        }

        // URLs are tried in parallel, not one after another; attachServerSocket keeps the first to
        // open and closes the rest.
        for (url in serverUrls) {
            connectServerSocket(url)
        }
    }

    /**
     * Switches runtime routing to the handler; start sets handlerMode back to false, so this has
     * to be called after start.
     */
    fun setHandler(handler: Handler) {
        handlerMode = true
        this.handler = handler
    }

    /**
     * Tears down one session in a fixed order. It dismisses the dialog and drops activity, host
     * and session so later dialogs and connects return early. It then closes candidate and live
     * relay sockets with code 4000, which the relay listener's onClosing and onClosed ignore.
     * Finally it closes the local sockets, signals the handler, resets the shared connection
     * holder and clears queues. enabled is cleared last.
     */
    fun stop() {
        if (!enabled) {
            return
        }

        confirmDialog?.dismiss()
        confirmDialog = null

        activity = null
        host = null

        session = null

        //关掉所有连接中的链接
        for (socket in connectingServerSockets) {
            FLog.i(TAG, "close connecting serverSocket:${socket.request().url()}")
            socket.close(4000, "close connecting serverSocket")
        }
        connectingServerSockets.clear()

        closeServerSocket()
        closeNetworkSocket()

        closeDomSocket()
        closeRuntimeSocket()

        // Code 5 tells the handler the session has ended, sent before the reference is dropped.
        handler?.sendMessage(handler!!.obtainMessage(5))

        handler = null

        DevToolsConnectionHolder.holder.reset()

        currentPageId = null

        // release
        synchronized(networkLock) {
            if (pendingNetworkMessages.isNotEmpty()) {
                pendingNetworkMessages.clear()
            }
        }
        synchronized(runtimeLock) {
            if (pendingRuntimeMessages.isNotEmpty()) {
                pendingRuntimeMessages.clear()
            }
        }
        synchronized(domLock) {
            if (pendingDomMessages.isNotEmpty()) {
                pendingDomMessages.clear()
            }
        }

        enabled = false
    }

    /**
     * Closes the current runtime socket, then reads the local DevTools page list and connects a
     * new runtime socket to the page whose title equals webViewId. The HTTP callback runs on an
     * OkHttp thread, so the connect is posted to the main thread. If nothing matches or the list
     * fails to parse, no runtime socket opens and relay runtime messages keep queueing.
     */
    fun reconnectRuntime(webViewId: String) {
        if (!enabled) {
            return
        }
        closeRuntimeSocket()
        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val list = try {
                    JSONArray(result)
                } catch (e: JSONException) {
                    FLog.e(TAG, "getDebugPageList parse error:$e")
                    return
                }
                // Example: for [{"id":"A1","title":"wv-2"}] and webViewId wv-2 the page id A1 is
                // used; only the first matching entry is taken.
                for (i in 0 until list.length()) {
                    val data = list.optJSONObject(i)
                    // 根据devtools接口json中的title和webViewId对应来确定webview的id
                    if (data?.optString("title") == webViewId) {
                        val pageId = data.optString("id")
                        MainThreadHandler.post {
                            connectToPageSocket("runtime", webViewId, pageId)
                        }
                        break
                    }
                }
            }

        })
    }

    /**
     * Same page lookup as reconnectRuntime but for the DOM socket. It returns at once when the DOM
     * socket is already attached to this webViewId, so repeated calls for the shown page do not
     * reconnect. Closing clears currentPageId, so DOM messages queue until the new socket opens.
     */
    fun reconnectDom(webViewId: String) {
        if (!enabled) {
            return
        }
        if (webViewId == currentPageId) {
            return
        }
        closeDomSocket()
        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val list = try {
                    JSONArray(result)
                } catch (e: JSONException) {
                    FLog.e(TAG, "getDebugPageList parse error:$e")
                    return
                }
                for (i in 0 until list.length()) {
                    val data = list.optJSONObject(i)
                    // 根据devtools接口json中的title和webViewId对应来确定webview的id
                    if (data?.optString("title") == webViewId) {
                        val pageId = data.optString("id")
                        MainThreadHandler.post {
                            connectToPageSocket("dom", webViewId, pageId)
                        }
                        break
                    }
                }
            }
        })
    }

    /**
     * Sends the DevTools DOM.documentUpdated event to the relay with target dom, right after a DOM
     * socket opens, so the remote inspector treats its current document as stale.
     */
    private fun notifyDomDocumentUpdated() {
        FLog.i(TAG, "notifyDomDocumentUpdated")
        val devToolsMessage = DevToolsMessage(
            DevToolsPayload(
                "dom",
                DevToolsEvent(null, "DOM.documentUpdated", null)
            )
        )
        val text = objectMapper.convertValue(devToolsMessage, JSONObject::class.java).toString()
        val sent = serverSocket?.send(text)
        FLog.i(TAG, "sent to server:$text \n$sent")
    }

    /**
     * Each notifier only picks the title of the same exit dialog; showExitDialog also stops the
     * session.
     */
    private fun notifyConnectFailure() {
        showExitDialog(R.string.fin_applet_remote_debug_connect_failure)
    }

    private fun notifyDisconnected() {
        showExitDialog(R.string.fin_applet_remote_debug_disconnected)
    }

    private fun notifyIllegalArgument() {
        showExitDialog(R.string.fin_applet_remote_debug_illegal_argument)
    }

    /**
     * Routes one relay text frame. Type 0 carries {"data":{"target":...,"data":{...}}}, and the
     * inner object is forwarded as a string to the local socket for that target or queued until it
     * opens. Type 2 carries peer events, and only peerSocketClosed for this channelId ends the
     * session. Any other type, a missing object or an unknown target is dropped. Runs on the
     * OkHttp listener thread; a frame that is not a JSON object makes the constructor throw
     * JSONException.
     */
    private fun dispatchMessage(message: String) {
        val json = JSONObject(message)
        // 0: 按 target 转发的调试消息；2: 对端事件
        when (json.optInt("type", -1)) {
            0 -> {
                val data = json.optJSONObject("data") ?: return
                val dom = data.optJSONObject("data") ?: return
                val domMessage = dom.toString()
                when (data.optString("target")) {
                    "network" -> {
                        // The open flag is read outside the lock; inside, queued messages are
                        // flushed first so this message goes out after anything that arrived
                        // before the socket opened.
                        if (networkOpen) {
                            synchronized(networkLock) {
                                if (pendingNetworkMessages.isNotEmpty()) {
                                    flushPendingMessages(SocketType.NETWORK)
                                }
                                val sent = networkSocket?.send(domMessage)
                                FLog.i(TAG, "write to networkSocket:$domMessage \n$sent")
                            }
                        } else {
                            queuePendingMessage(SocketType.NETWORK, domMessage)
                        }
                    }
                    "runtime" -> {
                        // In handler mode nothing reaches runtimeSocket and the Network filter
                        // below is not applied; every runtime message goes to the handler as code
                        // 1.
                        if (handlerMode) {
                            handler?.let { h ->
                                val msg = h.obtainMessage(1, domMessage)
                                h.sendMessage(msg)

                                // data2 is the same inner object as dom, read again from data, so
                                // code 4 is sent when the command's own method matches.
                                val data2 = data.optJSONObject("data")
                                if (data2?.optString("method") == DebugCommands.RUNTIME.method()) {
                                    h.sendMessage(
                                        h.obtainMessage(
                                            4,
                                            domMessage
                                        )
                                    )
                                }
                            }
                        } else {
                            val method = dom.optString("method")
                            // Network.* methods are dropped on page sockets because the network
                            // socket carries that domain; the page socket listener applies the
                            // same filter in the other direction.
                            if (!method.startsWith("Network.")) {
                                if (runtimeOpen) {
                                    synchronized(runtimeLock) {
                                        if (pendingRuntimeMessages.isNotEmpty()) {
                                            flushPendingMessages(SocketType.RUNTIME)
                                        }
                                        val sent = runtimeSocket?.send(domMessage)
                                        FLog.i(
                                            TAG,
                                            "write to runtimeSocket:$domMessage \n$sent"
                                        )
                                    }
                                } else {
                                    queuePendingMessage(SocketType.RUNTIME, domMessage)
                                }
                            }
                        }
                    }
                    "dom" -> {

                        val method = dom.optString("method")
                        if (!method.startsWith("Network.")) {
                            // The DOM socket counts as open once its onOpen has set currentPageId.
                            if (currentPageId != null) {
                                synchronized(domLock) {
                                    if (pendingDomMessages.isNotEmpty()) {
                                        flushPendingMessages(SocketType.DOM)
                                    }
                                    val sent = domSocket?.send(domMessage)
                                    FLog.i(
                                        TAG,
                                        "write to domSocket:$domMessage \n$sent"
                                    )
                                }
                            } else {
                                queuePendingMessage(SocketType.DOM, domMessage)
                            }
                        }
                    }
                }
            }
            2 -> {
                val data = json.optJSONObject("data") ?: return
                // Peer closures for other channels are ignored; a match is posted to the main
                // thread, where stop and the dialog run.
                if (data.optString("event") == "peerSocketClosed") {
                    val pdata = data.optJSONObject("data") ?: return
                    val channelId = pdata.optString("channelId")
                    if (channelId == this.channelId) {
                        MainThreadHandler.post {
                            notifyDisconnected()
                        }
                    }
                }
            }
        }
    }

    /**
     * At most one exit dialog at a time; nulled by its dismiss listener, and stop dismisses it.
     */
    private var confirmDialog: Dialog? = null

    /**
     * Locals capture activity and host before stop() nulls the fields. After stop, later
     * notifications find activity null and return, so one dialog appears per session. Confirm
     * closes the applet and then asks the host over AIDL to finish the running applet. Cancel only
     * dismisses, leaving the session stopped.
     */
    private fun showExitDialog(resId: Int) {
        val activity = activity ?: return
        val host = host ?: return

        if (confirmDialog?.isShowing == true) {
            return
        }

        stop()

        val res = activity.getString(R.string.fin_applet_remote_debug_confirm_exit)
         confirmDialog = ConfirmDialog(activity).apply {
            setMaxLines(Int.MAX_VALUE)
            setTitle(resId)
            setMessage(res.replaceAppletText(FinAppEnv.finAppConfig.appletText))
            setPositiveButton(R.string.fin_applet_confirm, object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm(input: String?, confirmed: Boolean) {
                    // closeApplet runs 250 ms after confirm and finishRunningApplet a further 1000
                    // ms later, 1.25 s in total; a RemoteException from the AIDL call is only
                    // printed.
                    MainThreadHandler.get().postDelayed({
                        host.closeApplet()

                        MainThreadHandler.get().postDelayed({
                            host.invokeAidlServerApi("finishRunningApplet") {
                                try {
                                    finishRunningApplet(host.appId)
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }
                            }
                        }, 1000L)
                    }, 250L)
                }
            })
            setNegativeButton(R.string.fin_applet_cancel, null)
            setOnDismissListener {
                confirmDialog = null
            }
            // Not cancelable, so the dialog is left only through one of its two buttons.
            setCancelable(false)
        }
        confirmDialog?.show()
    }

    /**
     * Code 4000 marks a local close, which the relay listener ignores in onClosing and onClosed.
     */
    private fun closeServerSocket() {
        serverSocket?.close(4000, "close")
        serverSocket = null
    }

    /**
     * Replaces any network socket with a new connection to the inspector endpoint of the
     * _ide_remote channel through the session's socket factory. After stop it returns without
     * connecting because session is null. Frames from it go to the relay unfiltered with target
     * network. Closes and failures are only logged, so the socket is not reopened until the next
     * start or loader callback.
     */
    private fun connectNetworkSocket() {
        closeNetworkSocket()
        val channelName = ChannelNames.socketName("_ide_remote")
        val session = session ?: return
        val url = session.buildUrl(channelName, "inspector", null, null)
        FLog.i(TAG, "connectToNetworkSocket")
        val request = Request.Builder()
                .url(url)
                .build()
        networkSocket = buildHttpClient(session).newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(TAG, "networkSocket onOpen")
                // Sends relay messages queued while connecting; from now on dispatchMessage sends
                // directly.
                networkOpen = true
                flushPendingMessages(SocketType.NETWORK)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "networkSocket onClosing code:$code, reason:$reason")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(TAG, "networkSocket onMessage:$text")
                // Example: a frame with method Network.requestWillBeSent reaches the relay inside
                // a DevToolsMessage whose payload target is network; with no relay socket attached
                // it is dropped.
                val devToolsMessage = DevToolsMessage(
                    DevToolsPayload(
                        "network",
                        JSONObject(text)
                    )
                )
                val socketMessage = objectMapper.convertValue(devToolsMessage, JSONObject::class.java).toString()
                val sent = serverSocket?.send(socketMessage)
                FLog.i(TAG, "sent to server:$socketMessage \n$sent")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(TAG, "networkSocket onMessage bytes:$bytes")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "networkSocket onClosed code:$code, reason:$reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.e(TAG, "networkSocket onFailure error:$t, response:$response")
            }
        })
    }

    /**
     * Starts one candidate relay connection and records it in connectingServerSockets. Closing
     * serverSocket at entry replaces any relay link already attached. A URL that Request.Builder
     * rejects posts a connect-failure dialog, which stops the session.
     */
    private fun connectServerSocket(url: String) {
        if (!enabled) {
            return
        }
        closeServerSocket()
        FLog.i(TAG, "connectToServerSocket url:$url")
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.e(TAG, "connectToServerSocket error:$e")
            MainThreadHandler.get().post {
                notifyConnectFailure()
            }
            return
        }

        // Attach, close and failure handling are posted to the main thread, while onMessage routes
        // frames directly on the listener thread.
        val serverSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(TAG, "serverSocket:$url onOpen")
                MainThreadHandler.post {
                    attachServerSocket(webSocket)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket:$url onClosing code:$code, reason:$reason")
                // 本地主动 close(4000) 时也会触发 onClosing/onClosed, 不应该提示为网络异常断开
                if (code == 4000){
                    return
                }
                MainThreadHandler.post {
                    closeServerSocket()
                    notifyDisconnected()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(TAG, "serverSocket onMessage:$text")
                dispatchMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(TAG, "serverSocket onMessage bytes:$bytes")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket:$url onClosed code:$code, reason:$reason")
                // 本地主动 close(4000) 时也会触发 onClosing/onClosed, 不应该提示为网络异常断开
                if (code == 4000){
                    return
                }
                MainThreadHandler.post {
                    closeServerSocket()
                    notifyDisconnected()
                }
            }

            // Before any relay attaches, a failing candidate is removed and only the last one to
            // fail shows the dialog; with three URLs, the third failure empties the list. After
            // attach, only a failure of the live socket reports a disconnect, and failures of
            // losing candidates are ignored.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.e(TAG, "serverSocket:$url onFailure error:$t, response:$response")
                MainThreadHandler.post {
                    if (RemoteDebugManager.serverSocket == null) {
                        connectingServerSockets.remove(webSocket)
                        if (connectingServerSockets.isEmpty()) {
                            notifyConnectFailure()
                        }
                    } else if (webSocket == RemoteDebugManager.serverSocket) {
                        closeServerSocket()
                        notifyDisconnected()
                    }
                }
            }
        })
        connectingServerSockets.add(serverSocket)
    }

    /**
     * Clearing networkOpen first makes dispatchMessage queue network messages until a new socket
     * opens.
     */
    private fun closeNetworkSocket() {
        networkOpen = false
        networkSocket?.close(4000, "close")
        networkSocket = null
    }

    private fun closeRuntimeSocket() {
        runtimeOpen = false
        runtimeSocket?.close(4000, "close")
        runtimeSocket = null
    }

    /**
     * Clearing currentPageId marks the DOM socket closed for dispatchMessage and allows
     * reconnectDom to the same page again.
     */
    private fun closeDomSocket() {
        domSocket?.close(4000, "close")
        domSocket = null
        currentPageId = null
    }

    /**
     * Runs on the main thread when a relay socket opens, and only the first one gets past the
     * guard. It closes every other candidate and sends the encoded channelId as the first frame.
     * If OkHttp accepts the frame, this socket becomes serverSocket, and with a handler set it is
     * shared through DevToolsConnectionHolder and code 3 is sent. If the send is refused, the
     * connect-failure dialog stops the session.
     */
    private fun attachServerSocket(socket: WebSocket) {
        if (RemoteDebugManager.serverSocket != null) {
            return
        }
        connectingServerSockets.apply {
            for (it in this) {
                if (it != socket) {
                    FLog.i(TAG, "close connecting serverSocket:${it.request().url()}")
                    it.close(4000, "close connecting serverSocket")
                }
            }
            clear()
        }

        val msg = ChannelEncoder.encode(channelId)
        val sent = socket.send(msg)
        FLog.i(TAG, "serverSocket send:$msg \n$sent")

        if (sent) {
            RemoteDebugManager.serverSocket = socket
            handler?.let { h ->
                DevToolsConnectionHolder.holder.setSocket(socket)
                h.sendMessage(h.obtainMessage(3))
            }
        } else {
            notifyConnectFailure()
        }
    }

    /**
     * GETs the json listing of this process's webview_devtools_remote channel through the
     * session's socket factory. An I/O failure or an empty body goes to onError with code 0,
     * otherwise the raw body goes to onSuccess. Callbacks run on an OkHttp thread, and nothing is
     * called back while session is null.
     */
    private fun fetchPageList(callback: FinSimpleCallback<String>) {
        val channelName = "webview_devtools_remote_${Process.myPid()}"
        val session = session ?: return
        // 获取当前调试ws上webviewdebug页面中所有webview的id
        val url = session.buildUrl(channelName, "json", null, null)
        buildHttpClient(session).newCall(
                Request.Builder()
                        .url(url)
                        .header("Host", "")
                        .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.e(TAG, "getDebugPageList onFailure error:$e")
                callback.onError(0, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()?.string()
                if (json.isNullOrEmpty()) {
                    callback.onError(0, "json is null or empty")
                } else {
                    callback.onSuccess(json)
                }
            }
        })
    }

    /**
     * Opens a runtime or dom socket to one DevTools page, treating any type other than runtime as
     * dom, and stores it in the matching field. onOpen marks it usable and flushes queued relay
     * messages; for dom it also records webViewId and sends DOM.documentUpdated. Page frames are
     * forwarded to the relay with the same type as target unless their method starts with
     * Network.; failures are only logged, with EOF logged as an ordinary close.
     */
    private fun connectToPageSocket(type: String, webViewId: String, pageId: String) {
        if (!enabled) {
            return
        }
        val name = if (type == "runtime") {
            "runtimeSocket"
        } else {
            "domSocket"
        }
        val channelName = "webview_devtools_remote_${Process.myPid()}"
        val session = session ?: return
        val url = session.buildUrl(channelName, "devtools", "page", pageId)
        FLog.i(TAG, "connectToSocket($type) pageId=$pageId")
        val ws = buildHttpClient(session).newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    FLog.i(TAG, "$name onOpen")
                    if (type == "runtime") {
                        runtimeOpen = true
                        flushPendingMessages(SocketType.RUNTIME)
                    } else {
                        currentPageId = webViewId
                        flushPendingMessages(SocketType.DOM)
                        notifyDomDocumentUpdated()
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "$name onClosing code:$code, reason:$reason")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    FLog.i(TAG, "$name onMessage:$text")
                    val domJson = JSONObject(text)
                    val method = domJson.optString("method")
                    if (!method.startsWith("Network.")) {
                        val devToolsMessage = DevToolsMessage(
                            DevToolsPayload(
                                type,
                                domJson
                            )
                        )
                        val socketMessage = objectMapper.convertValue(devToolsMessage, JSONObject::class.java).toString()
                        val sent = serverSocket?.send(socketMessage)
                        FLog.i(TAG, "sent to server:$socketMessage \n$sent")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    FLog.i(TAG, "$name onMessage bytes:$bytes")
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "$name onClosed code:$code, reason:$reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (t is EOFException) {
                        FLog.i(TAG, "$name onFailure(EOF close)")
                    } else {
                        FLog.e(TAG, "$name onFailure error:$t, response:$response")
                    }
                }
            }
        )
        if (type == "runtime") {
            runtimeSocket = ws
        } else {
            domSocket = ws
        }
    }

    /**
     * Appends under the lock the flush uses, so a message cannot be added between a flush's last
     * send and its clear, where it would be wiped unsent.
     */
    private fun queuePendingMessage(socketType: SocketType, message: String) {
        when (socketType) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    FLog.i(TAG, "pending network message:$message")
                    pendingNetworkMessages.add(message)
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    FLog.i(TAG, "pending runtime message:$message")
                    pendingRuntimeMessages.add(message)
                }
            }
            else -> {
                synchronized(domLock) {
                    FLog.i(TAG, "pending dom message:$message")
                    pendingDomMessages.add(message)
                }
            }
        }
    }

    /**
     * Sends the queued messages of one type in insertion order to the current socket of that type,
     * then clears the list, all under that type's lock. With a null socket the messages are
     * discarded; send results are only logged.
     */
    private fun flushPendingMessages(socketType: SocketType) {
        when (socketType) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    for (message in pendingNetworkMessages) {
                        val sent = networkSocket?.send(message)
                        FLog.i(TAG, "write pending to networkSocket:$message \n$sent")
                    }
                    pendingNetworkMessages.clear()
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    for (message in pendingRuntimeMessages) {
                        val sent = runtimeSocket?.send(message)
                        FLog.i(TAG, "write pending to runtimeSocket:$message \n$sent")
                    }
                    pendingRuntimeMessages.clear()
                }
            }
            else -> {
                synchronized(domLock) {
                    for (message in pendingDomMessages) {
                        val sent = domSocket?.send(message)
                        FLog.i(TAG, "write pending to domSocket:$message \n$sent")
                    }
                    pendingDomMessages.clear()
                }
            }
        }
    }

    /**
     * DebugSession 同时实现了 SocketFactory 和 Dns。
     * @param debugSession  --   需要复用的 debugSession
     * 使用时将 Socket 工厂和 DNS 工厂都设置进去
     */
    private fun buildHttpClient(debugSession: DebugSession): OkHttpClient {
        // A new client per call, not derived from okHttpClient, so the relay timeouts and ping do
        // not apply to local DevTools connections and OkHttp's defaults hold instead.
        return OkHttpClient.Builder()
            .socketFactory(debugSession)
            .dns(debugSession)
            // 阻止读取系统代理
            .proxy(Proxy.NO_PROXY)
            .build()
    }
}
