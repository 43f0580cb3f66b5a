package com.syvonix.lib.applet.lifecycle

/**
 * The events a lifecycle goes through and the states they lead to.
 */
interface Lifecycle {

    enum class Event(val state: State) {
        ON_CREATE(State.CREATED),
        ON_START(State.STARTED),
        ON_RESUME(State.RESUMED),
        ON_PAUSE(State.STARTED),
        ON_STOP(State.CREATED),
        ON_DESTROY(State.DESTROYED)
    }

    enum class State {
        DESTROYED,
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED;

        fun isAtLeast(state: State): Boolean = this >= state
    }
}
