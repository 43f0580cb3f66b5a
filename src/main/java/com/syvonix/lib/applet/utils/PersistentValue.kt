package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's preferences under [key], read back as [default] until first set.
 * Holds String, Long, Int, Boolean and Float values.
 */
class PersistentValue<T>(context: Context, private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    private val prefs = context.getSharedPreferences("fin_applet_persistent_values", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is String -> prefs.getString(key, default)
        is Long -> prefs.getLong(key, default)
        is Int -> prefs.getInt(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        is Float -> prefs.getFloat(key, default)
        else -> throw IllegalArgumentException("unsupported type of $key")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> throw IllegalArgumentException("unsupported type of $key")
        }
        editor.apply()
    }
}
