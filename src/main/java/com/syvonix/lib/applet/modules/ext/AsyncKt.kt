package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.modules.log.FLog
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * What a background task started by runWeakly reaches its receiver through.
 */
class AsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * The SDK's shared pool of background threads.
 */
internal object BackgroundExecutor {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun <T> submit(task: () -> T): Future<T> = executor.submit(Callable { task() })
}

/**
 * Runs the block on a background thread; an error it throws is logged.
 */
fun runAsync(task: () -> Unit): Future<Unit> = BackgroundExecutor.submit {
    try {
        task()
    } catch (e: Throwable) {
        FLog.e("runAsync", "background task failed", e)
    }
}
