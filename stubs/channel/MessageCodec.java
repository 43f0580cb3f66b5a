// Stands in for the Flutter embedding's message codec (outside code that no registry serves).
package channel;

import java.nio.ByteBuffer;

public interface MessageCodec {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
