// Stands in for the Flutter engine's Dart executor and its messenger (the engine and the Dart app are a
// host program that is not here): it keeps the handler that the program registers for each channel, and
// a message sent on a channel (as the Dart app sends it) goes to that handler, whose reply comes back to
// the sender. A channel with no handler answers null, as the engine does. Task queues run their
// handlers in place.
package dart;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import channel.BinaryMessenger;
import messaging.ByteMessageHandler;
import messaging.ByteReply;
import network.TaskQueue;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, ByteMessageHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, ByteReply reply) {
        ByteMessageHandler handler = handlers.get(channel);
        ByteReply answer = reply != null ? reply : r -> { };
        if (handler == null) {
            answer.reply(null);
            return;
        }
        if (message != null) {
            message.rewind();
        }
        handler.handleBinaryMessage(message, r -> answer.reply(r == null ? null : (ByteBuffer) r.rewind()));
    }

    @Override
    public void setMessageHandler(String channel, ByteMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void setMessageHandlerOnQueue(String channel, ByteMessageHandler handler, TaskQueue taskQueue) {
        setMessageHandler(channel, handler);
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        return new TaskQueue() {
        };
    }

    /** How many channels have a handler. */
    public int channelCount() {
        return handlers.size();
    }
}
