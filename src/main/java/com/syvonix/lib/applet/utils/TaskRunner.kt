package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.Executors

/**
 * Runs a piece of work off the main thread and hands its result (or the error it threw) to the
 * main thread. Once attached to a host, a result that arrives after its activity is gone is dropped.
 */
class TaskRunner<I, R> private constructor(
    private val input: I,
    private val work: (TaskRunner<I, R>, I) -> R
) {
    private var resultListener: ((R) -> Unit)? = null
    private var errorListener: ((Throwable) -> Unit)? = null
    private var host: Host? = null

    fun onResult(listener: (R) -> Unit): TaskRunner<I, R> = apply { resultListener = listener }

    fun onError(listener: (Throwable) -> Unit): TaskRunner<I, R> = apply { errorListener = listener }

    fun attachTo(host: Host): TaskRunner<I, R> = apply { this.host = host }

    private fun isDetached(): Boolean = host?.activity?.isDestroyed == true

    fun start() {
        executor.execute {
            val outcome = try {
                Result.success(work(this, input))
            } catch (t: Throwable) {
                FLog.e(TAG, "task failed", t)
                Result.failure(t)
            }
            mainHandler.post {
                if (isDetached()) return@post
                outcome.onSuccess { resultListener?.invoke(it) }.onFailure { errorListener?.invoke(it) }
            }
        }
    }

    companion object {
        private const val TAG = "TaskRunner"
        private val executor = Executors.newCachedThreadPool()
        private val mainHandler = Handler(Looper.getMainLooper())

        fun <I, R> create(input: I, work: (TaskRunner<I, R>, I) -> R): TaskRunner<I, R> = TaskRunner(input, work)

        fun <R> create(work: () -> R): TaskRunner<Unit, R> = TaskRunner(Unit) { _, _ -> work() }
    }
}
