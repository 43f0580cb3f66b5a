package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.main.event2.EventHandler.EventHandleStatus

/**
 * Runs a route API event when its turn comes; its status tells the queue to go on or to wait
 * until the event's key is cancelled.
 */
abstract class FinAppletApiEventHandler {

    abstract fun handle(finAppletApiEvent: FinAppletApiEvent): EventHandleStatus
}
