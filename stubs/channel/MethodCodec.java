// Stands in for the Flutter embedding's standard method codec (outside code that no registry serves): a
// method call is the method name then its arguments; a reply envelope is 0 then the result, or 1 then
// the error code, message and details, all in the standard message format.
package channel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MethodCodec {
    public static final MethodCodec INSTANCE = new MethodCodec(BasicMessageCodec.INSTANCE);

    private final BasicMessageCodec codec;

    public MethodCodec(BasicMessageCodec codec) {
        this.codec = codec;
    }

    /** A decoded method call. */
    public static final class MethodCall {
        public final String method;
        public final Object arguments;

        public MethodCall(String method, Object arguments) {
            this.method = method;
            this.arguments = arguments;
        }
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        BasicMessageCodec.Out out = new BasicMessageCodec.Out();
        codec.writeValue(out, call.method);
        codec.writeValue(out, call.arguments);
        return wrap(out);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = codec.readValue(message);
        Object arguments = codec.readValue(message);
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        BasicMessageCodec.Out out = new BasicMessageCodec.Out();
        out.write(0);
        codec.writeValue(out, result);
        return wrap(out);
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        BasicMessageCodec.Out out = new BasicMessageCodec.Out();
        out.write(1);
        codec.writeValue(out, code);
        codec.writeValue(out, message);
        codec.writeValue(out, details);
        return wrap(out);
    }

    private static ByteBuffer wrap(BasicMessageCodec.Out out) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size());
        buffer.put(out.toByteArray());
        return buffer;
    }
}
