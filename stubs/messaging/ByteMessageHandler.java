// Stands in for the Flutter embedding's binary message handler (outside code that no registry serves).
package messaging;

import java.nio.ByteBuffer;

public interface ByteMessageHandler {
    /** Handles an encoded message; the handler answers exactly once through reply. */
    void handleBinaryMessage(ByteBuffer message, ByteReply reply);
}
