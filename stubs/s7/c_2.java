// Stands in for the url_launcher plug-in's channel codec (outside code that no registry serves): the
// standard codec, with the web view options (type 128) and browser options (type 129) read as the list
// of their fields.
package s7;

import java.nio.ByteBuffer;

import channel.BasicMessageCodec;

public final class c_2 extends BasicMessageCodec {
    public static final c_2 d = new c_2();

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if (type == (byte) 128 || type == (byte) 129) {
            return readValue(buffer);
        }
        return super.readValueOfType(type, buffer);
    }
}
