package com.syvonix.lib.applet.modules.ext

import android.util.Base64
import org.json.JSONArray
import java.io.File
import java.io.FileFilter

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

fun Float?.orZero(): Float = this ?: 0F

fun Double?.orZero(): Double = this ?: 0.0

infix fun Int?.orDefault(defaultValue: Int): Int = this ?: defaultValue

fun Int?.isEqualTo(other: Int): Boolean = this == other

fun Boolean?.orFalse(): Boolean = this ?: false

fun Boolean?.orTrue(): Boolean = this ?: true

fun Boolean?.isTrue(): Boolean = this == true

fun String?.ignoreNull(): String = this ?: ""

fun CharSequence?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun CharSequence?.isNotNullOrBlank(): Boolean = !isNullOrBlank()

/**
 * The receiver cast to [T]; throws when it is something else.
 */
inline fun <reified T> Any?.justAs(): T = this as T

/**
 * Each element as a string; a null element gives "null" as JSONArray.optString does not.
 */
fun JSONArray.toStringList(): List<String> = (0 until length()).map { if (isNull(it)) "null" else optString(it) }

/**
 * The file's extension without its dot; "" when it has none.
 */
fun File.getFileExtension(): String = extension

fun File.encodeFileToBase64(): String = Base64.encodeToString(readBytes(), Base64.NO_WRAP)

object CallbackUtils {
    /**
     * Calls [action] for each callback over a copy of the list, so a callback may remove itself.
     */
    @JvmStatic
    fun <T> forEach(callbacks: Collection<T>, action: (T) -> Unit) {
        callbacks.toList().forEach(action)
    }
}

/**
 * A system service as [T]; throws when the system has none of that kind.
 */
inline fun <reified T> Any?.requireSystemService(): T =
    this as? T ?: throw IllegalStateException("system service " + T::class.java.name + " unavailable")

/** Every file (not folder) under this folder, at any depth, that [filter] accepts. */
fun File.listFilesRecursively(filter: FileFilter): List<File> =
    walkTopDown().filter { it.isFile && filter.accept(it) }.toList()

/** Deletes each file of the list; a null list deletes nothing. */
fun List<File>?.deleteFiles() {
    this?.forEach { it.delete() }
}

/**
 * Runs the action on each element of a copy, so an action may remove elements.
 */
fun <T> Iterable<T>.invokeAll(action: (T) -> Unit) = toList().forEach(action)
