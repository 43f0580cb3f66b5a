// Stands in for the camera_android_camerax plug-in's registrar (outside code that no registry serves):
// the objects the Dart app refers to, by instance id, and the codec of its channels.
package channels;

import java.util.HashMap;
import java.util.Map;

import channel.MessageCodec;

public final class CodecProvider {
    public final Map<Long, Object> instances = new HashMap<>();
    private final FallbackCodec codec = new FallbackCodec(0);
    private long nextId = 1L << 16;

    public MessageCodec getCodec() {
        return codec;
    }

    /** Keeps an object made on the platform side under a new id. */
    public long add(Object instance) {
        long id = nextId++;
        instances.put(id, instance);
        return id;
    }
}
