/*
 * Runs a J2V8 runtime on its own HandlerThread. Once the looper is ready, it loads the native
 * library for the current ABI and creates the runtime on that thread. The runtime is handed to the
 * subclass through onRuntimeCreated, and post queues work on the same looper. The thread has to be
 * started before post or shutdown, because the handler is built lazily from its looper.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ImageUtils
import com.syvonix.lib.applet.utils.StorageUtil

/**
 * v8异步线程
 **/
abstract class V8AsyncExecutor(private val context: Context) : HandlerThread("V8-Async"), V8Executor {
    private lateinit var runtime: V8
    private val handler: Handler by lazy {
        Handler(looper)
    }

    /**
     * Pending tasks are dropped, then the release is posted; quitSafely still lets that
     * already-queued release run before the looper stops.
     */
    override fun shutdown() {
        handler.removeCallbacksAndMessages(null)
        handler.post {
            runtime.release(false)
        }
        quitSafely()
    }

    override fun post(task: Runnable) {
        handler.post(task)
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public override fun onLooperPrepared() {
        super.onLooperPrepared()
        // A failed load is only logged, and runtime creation still goes ahead with the same
        // library path.
        try {
            System.load(StorageUtil.getJ2V8SoPath(context.applicationContext, ImageUtils.getCPUArch()))
        } catch (t: Throwable) {
            FLog.e(TAG, "load j2v8 so failed", t)
        }
        runtime = V8.createV8Runtime(
            null, StorageUtil.getJ2V8SoPath(
                context.applicationContext, ImageUtils.getCPUArch()
            )
        )
        onRuntimeCreated(runtime)

    }

    companion object {
        private const val TAG = "J2V8AndroidExecutor"
    }
}
