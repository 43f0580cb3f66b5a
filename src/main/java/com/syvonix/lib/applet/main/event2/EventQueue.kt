package com.syvonix.lib.applet.main.event2

/**
 * Runs queued events one at a time on the main thread.
 */
interface EventQueue {
    fun enqueue(event: QueuedEvent, callback: ((dropped: Boolean) -> Unit)?)
    fun cancelEvent(key: String)
    fun hasPendingEvents(): Boolean
}
