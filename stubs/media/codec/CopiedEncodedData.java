// Stands in for CameraX (outside code that no registry serves): a copy of encoded data that outlives the
// encoder's buffer.
package media.codec;

public final class CopiedEncodedData implements EncodedData {
    private final byte[] bytes;

    public CopiedEncodedData(EncodedData data) {
        this.bytes = data.bytes().clone();
    }

    @Override
    public byte[] bytes() {
        return bytes;
    }

    @Override
    public void close() {
    }
}
