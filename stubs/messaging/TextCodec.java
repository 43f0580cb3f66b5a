// Stands in for the Flutter embedding's string codec (outside code that no registry serves): UTF-8.
package messaging;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class TextCodec {
    public static final TextCodec INSTANCE = new TextCodec();

    public static String decode(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
