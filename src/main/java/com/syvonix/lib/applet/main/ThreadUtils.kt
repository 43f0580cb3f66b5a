package com.syvonix.lib.applet.main

import android.view.View
import com.syvonix.lib.applet.utils.ObjectCache

/**
 * The render thread of a game's activity: the view its screen canvas draws on, once the game
 * container has set it.
 */
class ThreadUtils private constructor() {

    var view: View? = null

    companion object {
        private val instances = HashMap<String, ThreadUtils>()

        @JvmStatic
        fun get(activity: FinAppHomeActivity): ThreadUtils = ObjectCache.getOrCreate(activity, instances) { ThreadUtils() }
    }
}
