package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.main.event2.EventHandler.EventHandleStatus
import com.syvonix.lib.applet.main.event2.QueuedEvent

/**
 * A route API call (reLaunch, navigateTo ...) waiting in the host's event queue: its name, the key
 * that ends it (the page path it opens), whether it goes first or may be dropped while another
 * runs, and the handler that runs it.
 */
class FinAppletApiEvent(
    private val name: String,
    private val key: String,
    private val priority: Boolean,
    private val droppable: Boolean,
    private val handler: FinAppletApiEventHandler
) : QueuedEvent {

    override fun name(): String = name

    override fun key(): String = key

    override fun isPriority(): Boolean = priority

    override fun isDroppable(): Boolean = droppable

    override fun handle(): EventHandleStatus = handler.handle(this)

    override fun toString(): String = "FinAppletApiEvent($name, $key)"
}
