/*
 * Sends camera frames to the service script of a J2V8 runtime that runs on its own thread. The
 * executor is made on first use and hands each new runtime to onRuntimeCreated, so subclasses such
 * as the debugger engine can hook in there. Frame work goes through withFrameBuffer, so every V8
 * handle is made, used and closed on the runtime's thread, in the order the calls were posted.
 */
package com.syvonix.lib.applet.service.j2v8

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8ArrayBuffer
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.service.j2v8.executor.V8AsyncExecutor
import com.syvonix.lib.applet.service.j2v8.executor.V8Executor
import java.nio.ByteBuffer

/**
 * The J2V8 engine on its own thread (V8AsyncExecutor).
 */
open class J2V8AsyncEngine(appService: AppServiceView) : J2V8Engine(appService) {

    override val executor: V8Executor by lazy {
        object : V8AsyncExecutor(appService.context) {
            override fun onRuntimeCreated(runtime: V8) {
                this@J2V8AsyncEngine.onRuntimeCreated(runtime)
            }
        }
    }

    override fun getBridgeTag(): String = "J2V8AsyncEngine"

    /**
     * A camera frame for the service's frame listener: copied into the shared frame buffer when
     * there is one big enough, else into a buffer of its own.
     */
    fun sendFrameData(type: String, data: ByteArray, width: Int, height: Int) {
        withFrameBuffer { v8, shared ->
            val buffer = if (shared != null && shared.capacity() >= data.size) {
                // Rewinds so the frame is written from offset zero; twin gives a second handle to
                // the same memory, so closing it below leaves the shared buffer open for the next
                // frame.
                shared.position(0)
                shared.put(data)
                shared.twin()
            } else {
                V8ArrayBuffer(v8, ByteBuffer.allocateDirect(data.size).put(data))
            }
            val frame = V8Object(v8)
            frame.add("type", type)
            frame.add("width", width)
            frame.add("height", height)
            frame.add("data", buffer)
            val bridge = v8.getObject(IJSBridgeEventSender.SERVICE_BRIDGE)
            // Without a service bridge the frame is dropped, but every handle made above is still
            // closed.
            if (bridge != null && !bridge.isUndefined) {
                val args = V8Array(v8).push("onFrameData").push(frame)
                bridge.executeVoidFunction("subscribeHandler", args)
                args.close()
            }
            bridge?.close()
            frame.close()
            buffer.close()
        }
    }

    fun releaseFrameBuffer() {
        withFrameBuffer { _, _ -> releaseFrameBufferNow() }
    }
}
