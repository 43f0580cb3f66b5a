/*
 * Gives the J2V8 runtime a V8 inspector for a remote debugger. While the inspector holds the
 * runtime thread at a pause, posted tasks can't run, so each message also goes into a blocking
 * queue that the pause loop takes from.
 */
package com.syvonix.lib.applet.service.j2v8

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.inspector.V8Inspector
import com.eclipsesource.v8.inspector.V8InspectorDelegate
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppServiceView
import java.util.concurrent.LinkedBlockingQueue

/**
 * The J2V8 engine of a remote-debug applet: its runtime has a V8 inspector; the debugger's
 * protocol messages go in through [dispatchProtocolMessage] and the inspector's answers out to
 * [protocolListener].
 */
class J2V8DebuggerEngine(appService: AppServiceView) : J2V8AsyncEngine(appService) {

    private var inspector: V8Inspector? = null

    private val pendingMessages = LinkedBlockingQueue<String>()

    var protocolListener: ((String) -> Unit)? = null

    override fun getBridgeTag(): String = "J2V8DebuggerEngine"

    override fun onRuntimeCreated(runtime: V8) {
        // Made before the base setup, so the inspector exists before the bridge, globals and
        // package scripts are added.
        inspector = V8Inspector.createV8Inspector(runtime, object : V8InspectorDelegate {
            override fun onResponse(message: String) {
                protocolListener?.invoke(message)
            }

            override fun waitFrontendMessageOnPause() {
                FLog.d(bridgeTag, "paused")
                val message = pendingMessages.take()
                inspector?.dispatchProtocolMessage(message)
            }
        }, finAppInfo.appId)
        super.onRuntimeCreated(runtime)
    }

    fun dispatchProtocolMessage(message: String) {
        pendingMessages.offer(message)
        // The task polls instead of using message directly: a message already taken during a pause
        // leaves the queue empty, and the task then does nothing.
        executor.post(Runnable { pendingMessages.poll()?.let { inspector?.dispatchProtocolMessage(it) } })
    }
}
