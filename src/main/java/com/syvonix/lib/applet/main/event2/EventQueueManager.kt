/*
 * Runs applet events one at a time from a FIFO list. addEvent first discards events whose name is
 * blank or not in finAppletApiEventTypes. Priority events jump to the front and start processing
 * at once. Droppable events are refused while anything is running or queued. handleEvents moves
 * the head into handlingEvent. A HANDLE_NEXT_EVENT result moves straight on to the next event. Any
 * other result holds the slot until cancelEvent is called with that event's key.
 */
package com.syvonix.lib.applet.main.event2

import android.os.Looper
import com.syvonix.lib.applet.main.event2.EventHandler.EventHandleStatus
import com.syvonix.lib.applet.modules.log.FLog
import java.util.LinkedList

class EventQueueManager : EventQueue {

    /**
     * Set by the first priority event and never cleared here.
     */
    private var hasPriorityEvent = false
    private var handlingEvent: QueuedEvent? = null
    val events by lazy { LinkedList<QueuedEvent>() }

    companion object {
        private const val TAG = "EventQueueManager"
    }

    private fun handleEvents() {
        mainThreadCheck()
        if (events.isEmpty()) {
            FLog.d(TAG, "handleEvents queue is empty")
            return
        }
        if (handlingEvent != null) {
            FLog.d(TAG, "handleEvents handlingEvent is $handlingEvent")
            return
        }
        handlingEvent = events.removeFirst()
        FLog.d(TAG, "handleEvents ${handlingEvent?.name()}")
        val handleStatus = handlingEvent?.handle() ?: EventHandleStatus.HANDLE_NEXT_EVENT
        FLog.d(TAG, "handleEvents handle result $handleStatus")
        // Any other status leaves handlingEvent set, so every later event waits until cancelEvent
        // releases it.
        if (handleStatus == EventHandleStatus.HANDLE_NEXT_EVENT) {
            finishHandlingEvent()
        }
    }

    private fun mainThreadCheck(): Boolean {
        return if (Thread.currentThread() ==
            Looper.getMainLooper().thread
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Clearing the slot first lets the recursive handleEvents pick up the next queued event.
     */
    private fun finishHandlingEvent() {
        handlingEvent = null
        handleEvents()
    }

    override fun enqueue(event: QueuedEvent, callback: ((dropped: Boolean) -> Unit)?) {
        addEvent(event, callback)
    }

    private fun isAcceptable(event: QueuedEvent): Boolean {
        val eventName = event.name()
        if (eventName.isNullOrBlank() || eventName !in finAppletApiEventTypes) {
            return false
        }
        return true
    }

    private fun addEvent(event: QueuedEvent, callback: ((Boolean) -> Unit)?) {
        FLog.d(TAG, "addEvent $event")
        // Rejected names report false to the callback. Accepted events get no callback unless they
        // are dropped.
        if (!isAcceptable(event)) {
            callback?.invoke(false)
            return
        }
        mainThreadCheck()
        if (event.isPriority()) {
            // if an event is marked as priority, put it in front
            events.addFirst(event)
            hasPriorityEvent = true
            handleEvents()
        } else {
            if (events.isEmpty()) {
                // With an empty queue, a droppable event is dropped (callback true) only if
                // another event is running. Otherwise it is queued.
                if (event.isDroppable() && handlingEvent != null) {
                    callback?.invoke(true)
                } else {
                    events.addLast(event)
                    // Before any priority event has arrived, a plain event added here only waits.
                    // It starts when a priority add or a finished event calls handleEvents.
                    if (hasPriorityEvent) {
                        handleEvents()
                    }
                }
            } else {
                // A non-empty queue means work is pending, so droppable events are refused with
                // true.
                if (event.isDroppable()) {
                    callback?.invoke(true)
                } else {
                    events.addLast(event)
                }
            }
        }
    }

    override fun cancelEvent(key: String) {
        // Only the running event is matched. Queued events with the same key stay in the list.
        if (handlingEvent?.key() == key) {
            finishHandlingEvent()
        }
    }

    override fun hasPendingEvents(): Boolean {
        return handlingEvent != null || events.isNotEmpty()
    }
}
