/*
 * Intent helpers in this file serve three jobs. Chainable methods add launch flags and return the
 * same Intent, startBy launches from any Context, and createIntent builds an explicit Intent whose
 * extras come from key-value pairs. putExtras sends each value by its runtime type to the matching
 * putExtra overload and throws IllegalArgumentException for a type it does not list.
 */
@file:JvmName("IntentBuilder")

package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

internal fun Intent.addFlagsIf(flags: Int, predicate: () -> Boolean): Intent {
    if (predicate()) {
        addFlags(flags)
    }
    return this
}

internal fun Intent.newDocument(): Intent {
    return addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
}

internal fun Intent.newTask(): Intent {
    return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

fun Intent.singleTask(): Intent {
    // Combines NEW_TASK, SINGLE_TOP and CLEAR_TOP on the same Intent, so an existing instance in
    // the task is reused and the activities above it are finished.
    return newTask().singleTop().clearTop()
}

fun Intent.singleTop(): Intent {
    return addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
}

/**
 * The flag is added to this Intent itself, so it stays on the Intent after the call.
 */
internal fun Intent.startBy(context: Context) {
    // 非 Activity 的 Context 启动 Activity 时需要 NEW_TASK
    context.startActivity(addFlagsIf(Intent.FLAG_ACTIVITY_NEW_TASK) { context !is Activity })
}

fun Intent.clearTop(): Intent {
    return addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
}

//region create Intent with params
internal fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(ctx, clazz)
    // With no pairs, the Intent carries no extras at all.
    if (params.isNotEmpty()) putExtras(intent, params)
    return intent
}

// 按值的类型把参数逐个写入 Intent 的 extras
private fun putExtras(intent: Intent, params: Array<out Pair<String, Any?>>) {
    // Pairs are written in array order, so a repeated key keeps its last value.
    for (param in params) {
        val v = param.second
        param.first.let { key ->
            when (v) {
                // The cast selects the Serializable overload, so the key is stored with a null
                // value instead of being skipped.
                null -> intent.putExtra(key, null as Serializable?)
                is Int -> intent.putExtra(key, v)
                is Long -> intent.putExtra(key, v)
                is CharSequence -> intent.putExtra(key, v)
                is String -> intent.putExtra(key, v)
                is Float -> intent.putExtra(key, v)
                is Double -> intent.putExtra(key, v)
                is Char -> intent.putExtra(key, v)
                is Short -> intent.putExtra(key, v)
                is Boolean -> intent.putExtra(key, v)
                is Serializable -> intent.putExtra(key, v)
                is Bundle -> intent.putExtra(key, v)
                is Parcelable -> intent.putExtra(key, v)
                is Array<*> -> when {
                    // Object arrays are matched by element type, tried in this order; any other
                    // element type, such as the boxed Integer of an Array<Int>, throws.
                    v.isArrayOf<CharSequence>() -> intent.putExtra(key, v)
                    v.isArrayOf<String>() -> intent.putExtra(key, v)
                    v.isArrayOf<Parcelable>() -> intent.putExtra(key, v)
                    else -> throw IllegalArgumentException(
                        "Intent extra $key has wrong type ${v.javaClass.name}")
                }
                is IntArray -> intent.putExtra(key, v)
                is LongArray -> intent.putExtra(key, v)
                is FloatArray -> intent.putExtra(key, v)
                is DoubleArray -> intent.putExtra(key, v)
                is CharArray -> intent.putExtra(key, v)
                is ShortArray -> intent.putExtra(key, v)
                is BooleanArray -> intent.putExtra(key, v)
                else -> throw IllegalArgumentException(
                    "Intent extra $key has wrong type ${v.javaClass.name}")
            }
        }
    }
}
//endregion

/** True when this intent action is one of actions. */
fun String.containsAction(vararg actions: String): Boolean = this in actions
