/*
 * obtain returns the fragment kept for the activity by ActivityScope. On the first call it creates
 * the fragment and adds it under TAG. After that, each configuration change the fragment receives
 * is passed to every registered Callback.
 */
package com.syvonix.lib.applet.adaptive

import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.utils.ActivityScope
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A view-less fragment added to an activity, which hands the activity's configuration changes on
 * to the callbacks added to it. One per activity.
 */
class ActivityHooker : Fragment() {

    abstract class Callback {
        open fun onConfigurationChanged(newConfig: Configuration) {
        }
    }

    private val callbacks = CopyOnWriteArrayList<Callback>()

    fun addCallback(callback: Callback) {
        // addIfAbsent keeps a callback from being registered twice, so it hears each change only
        // once.
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        callbacks.forEach { it.onConfigurationChanged(newConfig) }
    }

    companion object {
        private const val TAG = "ActivityHooker"

        private val scope = ActivityScope<ActivityHooker>()

        @JvmStatic
        fun obtain(activity: FragmentActivity): ActivityHooker = scope.getOrPut(activity) {
            ActivityHooker().also {
                // commitAllowingStateLoss lets the add proceed even after the activity has saved
                // its state. The commit runs asynchronously, so the fragment is attached some time
                // after obtain returns.
                activity.supportFragmentManager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
            }
        }
    }
}
