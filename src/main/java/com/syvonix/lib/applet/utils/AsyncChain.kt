package com.syvonix.lib.applet.utils

import android.os.AsyncTask

/**
 * Steps run one after another off the main thread, each taking the result of the one before:
 * `AsyncChain.start { a }.then { b(it) }.onError { ... }.onComplete { ... }.build()` starts them
 * and hands back the task (cancel it to stop before the next step). A step that throws ends the
 * chain: onError gets the exception on the main thread; onComplete runs on the main thread after
 * the last step, an error or a cancel.
 */
class AsyncChain<T> private constructor(private val steps: MutableList<(Any?) -> Any?>) {

    private var errorHandler: ((Throwable) -> Unit)? = null
    private var completeHandler: (() -> Unit)? = null

    companion object {
        fun <T> start(block: () -> T): AsyncChain<T> = AsyncChain(mutableListOf({ _: Any? -> block() }))
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(block: (T) -> R): AsyncChain<R> {
        steps.add { block(it as T) }
        val next = AsyncChain<R>(steps)
        next.errorHandler = errorHandler
        next.completeHandler = completeHandler
        return next
    }

    fun onError(block: (Throwable) -> Unit): AsyncChain<T> {
        errorHandler = block
        return this
    }

    fun onComplete(block: () -> Unit): AsyncChain<T> {
        completeHandler = block
        return this
    }

    @Suppress("DEPRECATION")
    fun build(): AsyncTask<Unit, Unit, Throwable?> {
        val chainSteps = steps.toList()
        val onError = errorHandler
        val onComplete = completeHandler
        val task = object : AsyncTask<Unit, Unit, Throwable?>() {
            override fun doInBackground(vararg params: Unit?): Throwable? {
                var value: Any? = null
                for (step in chainSteps) {
                    if (isCancelled) {
                        return null
                    }
                    try {
                        value = step(value)
                    } catch (e: Throwable) {
                        return e
                    }
                }
                return null
            }

            override fun onPostExecute(result: Throwable?) {
                if (result != null) {
                    onError?.invoke(result)
                }
                onComplete?.invoke()
            }

            override fun onCancelled(result: Throwable?) {
                onComplete?.invoke()
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        return task
    }
}
