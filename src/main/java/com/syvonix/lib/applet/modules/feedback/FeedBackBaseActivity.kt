/*
 * Tracks every live feedback screen in one shared companion list: each instance adds itself after
 * super.onCreate and removes itself in onDestroy, so finishAll can close each listed screen not
 * already finishing.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import com.syvonix.lib.applet.modules.base.AppletBaseActivity

internal open class FeedBackBaseActivity : AppletBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        activities.remove(this)
    }

    companion object {
        private val activities: MutableList<FeedBackBaseActivity> = mutableListOf()

        fun getActivities(): List<FeedBackBaseActivity> = activities

        fun finishAll() {
            getActivities().forEach {
                if (!it.isFinishing) {
                    it.finish()
                }
            }
        }
    }
}
