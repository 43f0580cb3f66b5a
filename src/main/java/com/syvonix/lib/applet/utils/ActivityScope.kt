/*
 * Keeps one lazily made value per FragmentActivity: weak keys let an entry go with its activity,
 * and a lifecycle observer drops the entry on destroy.
 */
package com.syvonix.lib.applet.utils

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.WeakHashMap

/** One value per living activity, dropped when the activity is destroyed. */
open class ActivityScope<T> {

    private val values = WeakHashMap<FragmentActivity, T>()

    @Synchronized
    fun getOrPut(activity: FragmentActivity, create: () -> T): T {
        values[activity]?.let { return it }
        val value = create()
        values[activity] = value
        // Observers are added on the main thread; an activity already destroyed gets no
        // ON_DESTROY, so its entry is removed at once.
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
    private fun remove(activity: FragmentActivity) {
        values.remove(activity)
    }
}
