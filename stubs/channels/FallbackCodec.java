// Stands in for the camera_android_camerax plug-in's channel codec (outside code that no registry
// serves): the standard codec, where an object the Dart app refers to (type 128) travels as its
// instance id.
package channels;

import java.nio.ByteBuffer;

import channel.BasicMessageCodec;

public final class FallbackCodec extends BasicMessageCodec {
    public final int kind;

    public FallbackCodec(int kind) {
        this.kind = kind;
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if (type == (byte) 128) {
            return ((Number) readValue(buffer)).longValue();
        }
        return super.readValueOfType(type, buffer);
    }
}
