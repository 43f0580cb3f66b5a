package app.camera;

import java.util.ArrayList;

/** Location SDK events waiting to be uploaded; pending ones are moved into events by flush(). */
public final class EventBuffer {
    public volatile boolean pending;
    public final ArrayList<String> events = new ArrayList<>();
    private final ArrayList<String> incoming = new ArrayList<>();

    public synchronized void add(String event) {
        incoming.add(event);
        pending = true;
    }

    /** Moves the pending events into events; force flushes even an empty batch. */
    public synchronized void flush(boolean force) {
        if (!incoming.isEmpty() || force) {
            events.addAll(incoming);
            incoming.clear();
            pending = false;
        }
    }
}
