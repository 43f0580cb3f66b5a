// Stands in for the Flutter embedding's binary reply (outside code that no registry serves).
package messaging;

import java.nio.ByteBuffer;

public interface ByteReply {
    /** The encoded reply, or null for none. */
    void reply(ByteBuffer reply);
}
