// Stands in for the flutter_scankit plug-in's API (outside code that no registry serves): scanning
// modes by id, and decoding and encoding of codes.
package o9;

import java.util.Map;

public interface a {
    Long createDefaultMode();

    Map<String, Object> decode(byte[] data, Long width, Long height, Map<String, Object> options);

    Map<String, Object> decodeBitmap(byte[] data, Map<String, Object> options);

    byte[] encode(String content, Long width, Long height, Map<String, Object> options);

    void disposeDefaultMode(Long id);

    void disposeCustomizedMode(Long id);

    void startScan(Long id, Long scanTypes, Map<String, Object> options);

    void pauseContinuouslyScan(Long id);

    void resumeContinuouslyScan(Long id);

    void switchLight(Long id);

    void pickPhoto(Long id);

    Boolean getLightStatus(Long id);

    Map<String, Object> decodeYUV(byte[] data, Long width, Long height, Map<String, Object> options);
}
