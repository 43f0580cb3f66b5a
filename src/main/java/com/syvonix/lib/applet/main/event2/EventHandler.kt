package com.syvonix.lib.applet.main.event2

/**
 * Handles one event and tells the queue whether the next one may start.
 */
interface EventHandler {

    enum class EventHandleStatus {
        /** The event is done; the queue moves on. */
        HANDLE_NEXT_EVENT,

        /** The event is still running; the queue waits until it is cancelled by its key. */
        WAIT_FOR_CANCEL
    }

    fun handle(): EventHandleStatus
}
