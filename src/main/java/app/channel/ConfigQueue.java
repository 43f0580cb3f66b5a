package app.channel;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The settings messages sent to the Dart app and not yet acknowledged, oldest first. */
public final class ConfigQueue {
    public final ConcurrentLinkedQueue<ConfigGeneration> queue = new ConcurrentLinkedQueue<>();
}
