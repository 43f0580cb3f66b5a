package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.utils.FinAppHomeActivityScope

/** How an applet home activity was started: its first (cold) start, then hot starts. */
class FinAppHomeHolder private constructor() {

    @Volatile
    private var coldStarted = false

    /** The activity's cold start has launched its applet. */
    fun onColdStart() {
        coldStarted = true
    }

    /** A start of the applet after the activity's cold start is a hot one. */
    fun isHotStart(): Boolean = coldStarted

    companion object {
        private val scope = FinAppHomeActivityScope<FinAppHomeHolder>()

        @JvmStatic
        fun of(activity: FinAppHomeActivity): FinAppHomeHolder = scope.getOrPut(activity) { FinAppHomeHolder() }
    }
}
