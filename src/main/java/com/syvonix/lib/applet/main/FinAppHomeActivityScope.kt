package com.syvonix.lib.applet.main

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.WeakHashMap

/** One value per living applet home activity, dropped when the activity is destroyed. */
class FinAppHomeActivityScope<T> {

    private val values = WeakHashMap<FinAppHomeActivity, T>()

    @Synchronized
    fun getOrPut(activity: FinAppHomeActivity, create: () -> T): T {
        values[activity]?.let { return it }
        val value = create()
        values[activity] = value
        activity.runOnUiThread {
            if (activity.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                remove(activity)
            } else {
                activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) remove(activity)
                })
            }
        }
        return value
    }

    @Synchronized
    private fun remove(activity: FinAppHomeActivity) {
        values.remove(activity)
    }
}
