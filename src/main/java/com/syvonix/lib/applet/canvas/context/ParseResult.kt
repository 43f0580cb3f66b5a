package com.syvonix.lib.applet.canvas.context

/**
 * The outcome of parsing one call's arguments: a value, or empty when the arguments can't be used.
 */
class ParseResult<T> private constructor(private val value: T?, val isSuccess: Boolean) {

    /**
     * Throws when the result is empty.
     */
    fun get(): T {
        if (!isSuccess) {
            throw IllegalStateException("empty parse result")
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    companion object {
        fun <T> success(value: T): ParseResult<T> = ParseResult(value, true)

        fun <T> of(value: T): ParseResult<T> = success(value)

        fun <T> empty(): ParseResult<T> = ParseResult(null, false)
    }
}
