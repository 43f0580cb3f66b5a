// Stands in for CameraX (outside code that no registry serves): a buffer of encoded media.
package media.codec;

public interface EncodedData extends AutoCloseable {
    byte[] bytes();

    @Override
    void close();
}
