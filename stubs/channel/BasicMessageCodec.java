// Stands in for the Flutter embedding's standard message codec (outside code that no registry serves):
// the binary format that the Dart app and the platform side exchange values in (null, booleans, 32- and
// 64-bit integers, doubles, strings, byte/int/long/double arrays, lists and maps), little-endian, with
// sizes in one byte (below 254), or 254 and a 16-bit size, or 255 and a 32-bit size. Subclasses add
// their own types with writeValue/readValueOfType.
package channel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicMessageCodec implements MessageCodec {
    public static final BasicMessageCodec INSTANCE = new BasicMessageCodec();

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTES = 8, INTS = 9, LONGS = 10, DOUBLES = 11, LIST = 12, MAP = 13;

    /** Collects the bytes of a message. */
    public static final class Out extends ByteArrayOutputStream {
        void putInt(int v) {
            for (int i = 0; i < 4; i++) write(v >>> (8 * i));
        }

        void putLong(long v) {
            for (int i = 0; i < 8; i++) write((int) (v >>> (8 * i)));
        }

        void align(int n) {
            while (count % n != 0) write(0);
        }
    }

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Out out = new Out();
        writeValue(out, message);
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size());
        buffer.put(out.toByteArray());
        return buffer;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    protected static void writeSize(Out out, int size) {
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            out.write(size);
            out.write(size >>> 8);
        } else {
            out.write(255);
            out.putInt(size);
        }
    }

    protected static int readSize(ByteBuffer buffer) {
        int b = buffer.get() & 0xff;
        if (b < 254) {
            return b;
        }
        return b == 254 ? (buffer.getChar()) : buffer.getInt();
    }

    private static void readAlign(ByteBuffer buffer, int n) {
        int mod = buffer.position() % n;
        if (mod != 0) {
            buffer.position(buffer.position() + n - mod);
        }
    }

    protected void writeValue(Out out, Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            out.putInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.write(LONG);
            out.putLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(DOUBLE);
            out.align(8);
            out.putLong(Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof CharSequence) {
            out.write(STRING);
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            writeSize(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof byte[]) {
            out.write(BYTES);
            writeSize(out, ((byte[]) value).length);
            out.write((byte[]) value, 0, ((byte[]) value).length);
        } else if (value instanceof int[]) {
            out.write(INTS);
            writeSize(out, ((int[]) value).length);
            out.align(4);
            for (int v : (int[]) value) out.putInt(v);
        } else if (value instanceof long[]) {
            out.write(LONGS);
            writeSize(out, ((long[]) value).length);
            out.align(8);
            for (long v : (long[]) value) out.putLong(v);
        } else if (value instanceof double[]) {
            out.write(DOUBLES);
            writeSize(out, ((double[]) value).length);
            out.align(8);
            for (double v : (double[]) value) out.putLong(Double.doubleToLongBits(v));
        } else if (value instanceof List) {
            out.write(LIST);
            writeSize(out, ((List<?>) value).size());
            for (Object item : (List<?>) value) writeValue(out, item);
        } else if (value instanceof Map) {
            out.write(MAP);
            writeSize(out, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // A BigInteger ends here in this stub, unlike Flutter's StandardMessageCodec, which
            // writes it as type 5 with its hexadecimal digits as a sized string.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    protected final Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return readValueOfType(buffer.get(), buffer);
    }

    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                readAlign(buffer, 8);
                return buffer.getDouble();
            case STRING: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case BYTES: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return bytes;
            }
            case INTS: {
                int[] values = new int[readSize(buffer)];
                readAlign(buffer, 4);
                for (int i = 0; i < values.length; i++) values[i] = buffer.getInt();
                return values;
            }
            case LONGS: {
                long[] values = new long[readSize(buffer)];
                readAlign(buffer, 8);
                for (int i = 0; i < values.length; i++) values[i] = buffer.getLong();
                return values;
            }
            case DOUBLES: {
                double[] values = new double[readSize(buffer)];
                readAlign(buffer, 8);
                for (int i = 0; i < values.length; i++) values[i] = buffer.getDouble();
                return values;
            }
            case LIST: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(buffer));
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
                return map;
            }
            // Type 5 also lands here in this stub and is reported as a corrupted message, whereas
            // Flutter's StandardMessageCodec reads it back as a BigInteger.
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }
}
