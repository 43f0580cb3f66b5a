// Stands in for the Flutter embedding's binary messenger (outside code that no registry serves): the
// platform side of the channels between the Dart app and this program.
package channel;

import java.nio.ByteBuffer;

import messaging.ByteMessageHandler;
import messaging.ByteReply;
import network.TaskQueue;

public interface BinaryMessenger {
    /** Sends a message on a channel; the reply (possibly null) comes back through reply. */
    void send(String channel, ByteBuffer message, ByteReply reply);

    /** Registers (or, with null, removes) the handler of a channel. */
    void setMessageHandler(String channel, ByteMessageHandler handler);

    /** As setMessageHandler, the handler running on the given task queue. */
    void setMessageHandlerOnQueue(String channel, ByteMessageHandler handler, TaskQueue taskQueue);

    /** A queue for handlers that need not run on the main thread. */
    TaskQueue makeBackgroundTaskQueue();
}
