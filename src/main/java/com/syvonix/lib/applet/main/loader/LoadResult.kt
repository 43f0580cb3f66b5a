/*
 * Pairs a nullable value with a nullable error; hasValue checks only value.
 */
package com.syvonix.lib.applet.main.loader

open class LoadResult<T, E>(val value: T?, val error: E?) {
    fun hasValue() = value != null
}
