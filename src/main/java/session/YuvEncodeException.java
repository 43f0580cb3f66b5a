/*
 * Checked exception with a fixed message for a YuvImage that fails to encode as JPEG.
 */
package session;

public final class YuvEncodeException extends Exception {
    public YuvEncodeException() {
        super("YuvImage failed to encode jpeg.");
    }
}
