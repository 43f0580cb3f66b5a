package com.syvonix.lib.applet.main.event2

/**
 * An event waiting in an EventQueue: its API name, the key that cancels it, and whether it jumps
 * the queue or may be dropped while others wait.
 */
interface QueuedEvent : EventHandler {
    fun name(): String?
    fun key(): String
    fun isPriority(): Boolean
    fun isDroppable(): Boolean
}
