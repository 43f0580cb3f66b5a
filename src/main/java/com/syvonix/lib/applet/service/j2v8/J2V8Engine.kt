/*
 * Runs the service scripts on a J2V8 runtime that lives on the executor's thread: each public call
 * posts a task, so the runtime, the frame buffer and every V8 handle are touched only there. The
 * executor makes the runtime and calls onRuntimeCreated, which installs the bridge object, the
 * canvas global, the window globals and, except for games, the package scripts. Scripts reach Java
 * through invokeHandler and publishHandler; Java answers through executeJavaScript or dispatch,
 * which calls the service bridge's subscribeHandler. Each V8 object made here is closed once it
 * has been added to another, since its handle holds native memory.
 */
package com.syvonix.lib.applet.service.j2v8

import android.webkit.ValueCallback
import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.JavaVoidCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8ArrayBuffer
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AbsJSEngine
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.service.NativeGlobal
import com.syvonix.lib.applet.service.WindowScriptInjector
import com.syvonix.lib.applet.service.j2v8.executor.V8Executor
import java.io.File
import java.nio.ByteBuffer

/**
 * Runs the service scripts on a J2V8 runtime. The runtime gets the same bridge object the
 * WebView engine's scripts see (invokeHandler and publishHandler), and the window data as globals.
 */
abstract class J2V8Engine(appService: AppServiceView) : AbsJSEngine(appService) {

    /**
     * Null until onRuntimeCreated runs; posted tasks that find it null return without effect.
     */
    protected var runtime: V8? = null

    private val invoker by lazy { JSBridgeInvoker(host, this) }

    /**
     * Shared with the scripts for frames that are copied in place (camera frames).
     */
    private var frameBuffer: V8ArrayBuffer? = null

    protected abstract val executor: V8Executor

    override fun getBridgeTag(): String = "J2V8Engine"

    override fun start() {
        executor.start()
    }

    /**
     * Runs on the executor's thread.
     */
    protected open fun onRuntimeCreated(runtime: V8) {
        this.runtime = runtime
        val core = V8Object(runtime)
        // The script's call (event, params, callback id) goes to JSBridgeInvoker, and the
        // invoker's return value goes back to the script.
        core.registerJavaMethod(JavaCallback { _, args ->
            invoker.invokeHandler(args.getString(0), stringArg(args, 1), args.getInteger(2))
        }, "invokeHandler")
        core.registerJavaMethod(JavaVoidCallback { _, args ->
            invoker.publishHandler(args.getString(0), stringArg(args, 1), stringArg(args, 2))
        }, "publishHandler")
        runtime.add(FinWebView.JS_INTERFACE, core)
        // The global keeps the object; closing only frees the Java handle.
        core.close()
        (activity as? FinAppHomeActivity)?.let { addNativeGlobal(runtime, NativeGlobal.obtain(it)) }
        WindowScriptInjector.injectV8Globals(host, runtime)
        if (!finAppInfo.isGame) {
            injectPackageJss()
        }
    }

    /** NativeGlobal's canvas calls, under the name the WebView engine gives it. */
    private fun addNativeGlobal(runtime: V8, global: NativeGlobal) {
        val target = V8Object(runtime)
        val text = String::class.java
        val number = Integer.TYPE
        // J2V8 finds each method by reflection from these parameter types, so they must match
        // NativeGlobal's signatures; Integer.TYPE is the primitive int.
        target.registerJavaMethod(global, "execute", "execute", arrayOf(text, text))
        target.registerJavaMethod(global, "createOffscreenCanvas", "createOffscreenCanvas", arrayOf(text, number, number))
        target.registerJavaMethod(global, "releaseOffscreenCanvas", "releaseOffscreenCanvas", arrayOf(text))
        runtime.add(NativeGlobal.JS_INTERFACE, target)
        target.close()
    }

    /**
     * A missing or object argument gives null, anything else its text: for args ("e", {}, 5),
     * index 1 gives null, index 2 gives "5" and index 3 gives null.
     */
    private fun stringArg(args: V8Array, index: Int): String? =
        if (args.length() > index) args.get(index)?.let { if (it is V8Value) null else it.toString() } else null

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        executor.post(Runnable {
            val v8 = runtime
            // The script is dropped and the callback is never called.
            if (v8 == null || v8.isReleased) {
                FLog.w(bridgeTag, "executeJavaScript return, runtime released")
                return@Runnable
            }
            val result = try {
                // The prefix is stripped so a WebView-style "javascript:" URL runs as plain
                // script.
                val value = v8.executeScript(script.removePrefix("javascript:"))
                // Only a primitive result comes back as text; an object or array gives null and
                // its handle is closed, and a thrown error also gives null.
                val text = if (value is V8Value) null else value?.toString()
                (value as? V8Value)?.close()
                text
            } catch (e: Exception) {
                FLog.e(bridgeTag, "executeJavaScript error", e)
                null
            }
            callback?.onReceiveValue(result)
        })
    }

    override fun readSource(path: String): String? {
        val file = File(packageManager.getMiniAppSourceDir(), path)
        return if (file.isFile) file.readText() else null
    }

    /**
     * The packages' service scripts run one after another on the runtime's thread; the callback
     * follows the last.
     */
    override fun loadPackages(packages: List<Package>, valueCallback: ValueCallback<String>) {
        // Each script is its own posted task; the callback is posted after them all, so it runs
        // once they have. A path that can't be read is skipped.
        val scripts = getPackageJSs(packages)
        scripts.forEach { path ->
            readSource(path)?.let { executeJavaScript(it, null) }
        }
        executor.post(Runnable { valueCallback.onReceiveValue(null) })
    }

    override fun injectPackages(packages: List<Package>) {
        getPackageJSs(packages).forEach { path ->
            readSource(path)?.let { executeJavaScript(it, null) }
        }
    }

    /**
     * readZipEntry's answer: each entry's data (bytes as an ArrayBuffer) under its path, sent to
     * the service as [event] with the call's id.
     */
    fun dispatchEntryList(event: String, entries: List<Triple<String, Any, String>>, callbackId: String) {
        executor.post(Runnable {
            // Without a runtime the entries are dropped and no answer is sent.
            val v8 = runtime ?: return@Runnable
            val result = V8Object(v8)
            entries.forEach { (path, data, encoding) ->
                val entry = V8Object(v8)
                // Bytes become an ArrayBuffer, anything else its text.
                addValue(v8, entry, "data", data)
                entry.add("encoding", encoding)
                result.add(path, entry)
                entry.close()
            }
            dispatch(v8, event, callbackId, result)
        })
    }

    fun dispatchEntryMap(event: String, entries: Map<String, Any>, encoding: String, callbackId: String) {
        executor.post(Runnable {
            val v8 = runtime ?: return@Runnable
            val result = V8Object(v8)
            entries.forEach { (path, data) ->
                val entry = V8Object(v8)
                addValue(v8, entry, "data", data)
                entry.add("encoding", encoding)
                result.add(path, entry)
                entry.close()
            }
            dispatch(v8, event, callbackId, result)
        })
    }

    /**
     * The shared frame buffer grows to [size] bytes; a smaller request keeps the one there is.
     */
    fun ensureFrameBuffer(size: Int) {
        executor.post(Runnable {
            val v8 = runtime ?: return@Runnable
            val current = frameBuffer
            // With a 1000-byte buffer, size 4096 closes it and makes a new one (the old contents
            // are not kept); size 512 leaves it as it is.
            if (current == null || current.capacity() < size) {
                current?.close()
                frameBuffer = V8ArrayBuffer(v8, ByteBuffer.allocateDirect(size))
            }
        })
    }

    /**
     * The block runs on the runtime's thread with the current buffer, which may be null; with no
     * runtime it doesn't run.
     */
    protected fun withFrameBuffer(block: (V8, V8ArrayBuffer?) -> Unit) {
        executor.post(Runnable {
            val v8 = runtime ?: return@Runnable
            block(v8, frameBuffer)
        })
    }

    /**
     * Not posted: callers must already be on the runtime's thread.
     */
    protected fun releaseFrameBufferNow() {
        frameBuffer?.close()
        frameBuffer = null
    }

    private fun addValue(v8: V8, target: V8Object, key: String, data: Any) {
        when (data) {
            is ByteArray -> {
                val buffer = ByteBuffer.allocateDirect(data.size)
                buffer.put(data)
                val arrayBuffer = V8ArrayBuffer(v8, buffer)
                target.add(key, arrayBuffer)
                arrayBuffer.close()
            }
            else -> target.add(key, data.toString())
        }
    }

    /**
     * The script gets subscribeHandler(event, {id, entries}); data is closed here, so callers hand
     * over its handle.
     */
    private fun dispatch(v8: V8, event: String, callbackId: String, data: V8Object) {
        val params = V8Object(v8)
        params.add("id", callbackId)
        params.add("entries", data)
        data.close()
        val bridge = v8.getObject(IJSBridgeEventSender.SERVICE_BRIDGE)
        if (bridge != null && !bridge.isUndefined) {
            val args = V8Array(v8).push(event).push(params)
            bridge.executeVoidFunction("subscribeHandler", args)
            args.close()
        }
        bridge?.close()
        params.close()
    }

    override fun release() {
        // The buffer's release is posted before shutdown, so it is queued ahead of it.
        executor.post(Runnable { releaseFrameBufferNow() })
        executor.shutdown()
    }

    override fun destroy() {
        release()
    }
}
