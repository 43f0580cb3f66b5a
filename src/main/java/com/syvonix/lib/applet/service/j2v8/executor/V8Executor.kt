package com.syvonix.lib.applet.service.j2v8.executor

import com.eclipsesource.v8.V8

/**
 * The thread a J2V8 runtime lives on: every use of the runtime is posted to it.
 */
interface V8Executor {

    fun start()

    fun shutdown()

    fun post(task: Runnable)

    /**
     * Called on the executor's thread once the runtime is made.
     */
    fun onRuntimeCreated(runtime: V8)
}
