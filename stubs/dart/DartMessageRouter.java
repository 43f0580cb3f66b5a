// Stands in for the Flutter engine's message router (the engine and the Dart app are a host program
// that is not here): it keeps the handler registered for each channel, and a message sent on a channel
// goes to that handler, whose reply comes back to the sender. A channel with no handler answers null,
// as the engine does. Task queues run their handlers in place.
package dart;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import camera.compat.FlashQuirks;
import messaging.ByteMessageHandler;
import messaging.ByteReply;
import queues.WorkQueue;

public class DartMessageRouter {
    private final Map<String, ByteMessageHandler> handlers = new ConcurrentHashMap<>();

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

    /** Registers (or, with null, removes) a channel's handler. */
    public void setHandler(String channel, ByteMessageHandler handler, WorkQueue queue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public WorkQueue createQueue(FlashQuirks options) {
        return new WorkQueue() {
        };
    }

    /** How many channels have a handler. */
    public int channelCount() {
        return handlers.size();
    }
}
