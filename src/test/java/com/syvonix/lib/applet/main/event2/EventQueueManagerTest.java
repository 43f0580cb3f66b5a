/*
 * Drives EventQueueManager with stub events. Each stub records its key in handled when run and
 * returns a fixed status. The first test shows three things: a non-priority event waits until a
 * priority event starts the queue, a WAIT_FOR_CANCEL event holds the queue until it is cancelled,
 * and events queued behind it then run in arrival order. The second test shows which callbacks are
 * told false or true, and that neither event reaches handle.
 */
package com.syvonix.lib.applet.main.event2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.main.event2.EventHandler.EventHandleStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventQueueManagerTest {

    /**
     * The keys of handled events, in the order the queue ran them.
     */
    private final List<String> handled = new ArrayList<>();

    /**
     * The returned status decides whether the queue moves on at once (HANDLE_NEXT_EVENT) or holds
     * until this key is cancelled (WAIT_FOR_CANCEL).
     */
    private QueuedEvent event(String name, String key, boolean priority, boolean droppable, EventHandleStatus status) {
        return new QueuedEvent() {
            @Override public String name() { return name; }
            @Override public String key() { return key; }
            @Override public boolean isPriority() { return priority; }
            @Override public boolean isDroppable() { return droppable; }
            @Override public EventHandleStatus handle() {
                handled.add(key);
                return status;
            }
        };
    }

    @Test
    public void priorityEventStartsTheQueueAndAWaitingEventHoldsItUntilCancelled() {
        EventQueueManager queue = new EventQueueManager();
        // A non-priority event queued before any priority event is not run.
        queue.enqueue(event("navigateTo", "a", false, false, EventHandleStatus.HANDLE_NEXT_EVENT), null);
        assertEquals(List.of(), handled);

        // The priority launch runs at once and, with WAIT_FOR_CANCEL, holds the queue. Event "b"
        // therefore waits behind it.
        queue.enqueue(event("appLaunch", "launch", true, false, EventHandleStatus.WAIT_FOR_CANCEL), null);
        assertEquals(List.of("launch"), handled);
        queue.enqueue(event("redirectTo", "b", false, false, EventHandleStatus.HANDLE_NEXT_EVENT), null);
        assertEquals(List.of("launch"), handled);

        // Cancelling "a", which is still waiting, does not release the queue, so events are still
        // pending.
        queue.cancelEvent("a");
        assertTrue(queue.hasPendingEvents());
        // Cancelling the running launch releases the queue. Then "a" and "b" run in arrival order,
        // and each returns HANDLE_NEXT_EVENT, so the queue empties.
        queue.cancelEvent("launch");
        assertEquals(List.of("launch", "a", "b"), handled);
        assertFalse(queue.hasPendingEvents());
    }

    @Test
    public void unknownEventsAreRefusedAndDroppableOnesDroppedWhileBusy() {
        EventQueueManager queue = new EventQueueManager();
        List<Boolean> answers = new ArrayList<>();
        // The showToast callback receives false, and its handle never runs.
        queue.enqueue(event("showToast", "t", true, false, EventHandleStatus.HANDLE_NEXT_EVENT), dropped -> {
            answers.add(dropped);
            return null;
        });
        queue.enqueue(event("appLaunch", "launch", true, false, EventHandleStatus.WAIT_FOR_CANCEL), null);
        // Because switchTab is droppable and arrives while launch holds the queue, its callback
        // receives true and it is not run.
        queue.enqueue(event("switchTab", "tab", false, true, EventHandleStatus.HANDLE_NEXT_EVENT), dropped -> {
            answers.add(dropped);
            return null;
        });
        assertEquals(List.of(false, true), answers);
        assertEquals(List.of("launch"), handled);
    }
}
