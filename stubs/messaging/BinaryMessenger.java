// Stands in for the Flutter embedding's binary messenger as the Dart executor forwards it (outside code
// that no registry serves): handlers registered per channel, messages sent with or without a reply.
package messaging;

import java.nio.ByteBuffer;

import queues.WorkQueue;

public interface BinaryMessenger {
    void sendMessage(String channel, ByteMessageHandler handler, WorkQueue queue);

    void sendMessageNoCallback(String channel, ByteMessageHandler handler);

    void sendBuffer(String channel, ByteBuffer message);

    void sendBufferWithReply(String channel, ByteBuffer message, ByteReply reply);
}
