package com.syvonix.lib.applet.utils

import android.os.AsyncTask
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.lifecycle.LifecycleRegistryOwner

/**
 * What a background job sees of its task: whether it has been cancelled.
 */
class UtilsSource internal constructor(private val task: AsyncTask<*, *, *>) {
    fun isCancelled(): Boolean = task.isCancelled
}

/**
 * A job run off the main thread; its result or failure is handed to the main thread. A task bound
 * to a lifecycle is cancelled when that lifecycle ends.
 */
@Suppress("DEPRECATION")
class UtilsAsyncTask<R> internal constructor(private val job: (UtilsSource) -> R) : AsyncTask<Unit, Unit, Any?>() {
    private var complete: ((R) -> Unit)? = null
    private var failure: ((Throwable) -> Unit)? = null

    fun onComplete(block: (R) -> Unit) = apply { complete = block }

    fun onFailure(block: (Throwable) -> Unit) = apply { failure = block }

    fun bindLifecycle(owner: LifecycleRegistryOwner) = apply {
        owner.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                cancel(true)
            }
        })
    }

    fun start() = apply { executeOnExecutor(THREAD_POOL_EXECUTOR) }

    override fun doInBackground(vararg params: Unit?): Any? = try {
        Result.success(job(UtilsSource(this)))
    } catch (e: Throwable) {
        Result.failure<R>(e)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPostExecute(result: Any?) {
        val outcome = result as Result<R>
        outcome.onSuccess { complete?.invoke(it) }.onFailure { failure?.invoke(it) }
    }
}

fun <R> async(job: (UtilsSource) -> R): UtilsAsyncTask<R> = UtilsAsyncTask(job)
