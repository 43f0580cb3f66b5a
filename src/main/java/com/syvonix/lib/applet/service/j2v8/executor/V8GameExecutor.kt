/*
 * Runs a J2V8 runtime on a V8CanvasView taken from the activity's FinAppHomeManager rather than on
 * a thread of its own. The constructor loads the native library for the current ABI. start adds a
 * lifecycle listener to the canvas view. On the first surface creation, that listener creates the
 * runtime, binds it to the view, passes it to onRuntimeCreated and unregisters itself. post wraps
 * each task so that doOnCanvasView hands it the view, and the task is queued there with
 * queueEvent. shutdown does nothing, so the runtime is never released here.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas2.V8CanvasView
import com.syvonix.lib.applet.canvas2.render.listener.RenderLifecycleListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppHomeManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ImageUtils
import com.syvonix.lib.applet.utils.StorageUtil

/**
 * v8游戏线程
 **/
@SuppressLint("UnsafeDynamicallyLoadedCode")
abstract class V8GameExecutor(private val activity: FinAppHomeActivity) : V8Executor {

    companion object {
        private const val TAG = "J2V8GameExecutor"
    }

    private lateinit var runtime: V8

    /**
     * Runs when the executor is constructed; a failed load is only logged.
     */
    init {
        try {
            System.load(StorageUtil.getJ2V8SoPath(activity.applicationContext, ImageUtils.getCPUArch()))
        } catch (t: Throwable) {
            FLog.e(TAG, "load j2v8 so failed", t)
        }
        FLog.d(TAG, "J2V8GameExecutor init --->")
    }

    override fun shutdown() {

    }

    override fun start() {
        registerListener { view ->
            view.addLifecycleListener(object : RenderLifecycleListener {
                override fun onSurfaceDestroyed() {
                    FLog.d(TAG, "onSurfaceDestroyed")

                }

                override fun onThreadDestroyed() {
                    FLog.d(TAG, "onThreadDestroyed")
                }

                override fun onSurfaceCreated() {

                    // Create the runtime only once, then stop listening
                    if (!::runtime.isInitialized) {
                        runtime = V8.createV8Runtime(
                            null, StorageUtil.getJ2V8SoPath(
                                activity.applicationContext, ImageUtils.getCPUArch()
                            )
                        )
                        // The view is bound before onRuntimeCreated runs, so setup done in the
                        // subclass sees a view that already holds the runtime.
                        view.bindV8(runtime)
                        onRuntimeCreated(runtime)
                        view.removeLifecycleListener(this)
                    }
                }

                override fun onThreadCreated() {
                    FLog.d(TAG, "onThreadCreated")
                }

            })

        }
    }

    private fun getHomeManager() = FinAppHomeManager.get(activity)

    private fun registerListener(l: (V8CanvasView) -> Unit) {
        getHomeManager().doOnCanvasView(l)
    }

    /**
     * Adapts a Runnable to the (V8CanvasView) -> Unit callback that doOnCanvasView takes, queueing
     * the task on the view it receives.
     */
    private class TaskWrapper(private val task: Runnable) : (V8CanvasView) -> Unit {

        override fun invoke(view: V8CanvasView) {
            view.queueEvent(task)
        }
    }


    /**
     * Each task becomes its own doOnCanvasView registration; this class keeps no queue of its own.
     */
    override fun post(task: Runnable) {
        registerListener(TaskWrapper(task))
    }
}
