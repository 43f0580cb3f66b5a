package com.syvonix.lib.applet.utils

/**
 * Runs block when invoked and hands its result to the onSuccess action, or what it threw to the
 * onFailure action.
 */
class Foundation<T>(private val block: () -> T) {

    private var success: ((T) -> Unit)? = null
    private var failure: ((Throwable) -> Unit)? = null

    fun onSuccess(action: (T) -> Unit) = apply { success = action }

    fun onFailure(action: (Throwable) -> Unit) = apply { failure = action }

    operator fun invoke() {
        val result = try {
            block()
        } catch (t: Throwable) {
            failure?.invoke(t)
            return
        }
        success?.invoke(result)
    }
}

fun <T> foundation(block: () -> T): Foundation<T> = Foundation(block)
