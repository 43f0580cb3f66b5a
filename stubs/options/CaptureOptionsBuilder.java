// Stands in for CameraX (outside code that no registry serves): collects the capture request options of a
// repeating request, each with its priority.
package options;

import android.hardware.camera2.CaptureRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import impl.OptionPriority;

public final class CaptureOptionsBuilder {
    public final Map<CaptureRequest.Key<?>, Object> options = new LinkedHashMap<>();
    public final Map<CaptureRequest.Key<?>, OptionPriority> priorities = new LinkedHashMap<>();

    public <T> CaptureOptionsBuilder setCaptureRequestOption(CaptureRequest.Key<T> key, T value, OptionPriority priority) {
        options.put(key, value);
        priorities.put(key, priority);
        return this;
    }
}
