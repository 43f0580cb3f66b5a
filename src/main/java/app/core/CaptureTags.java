package app.core;

import java.util.Collections;
import java.util.Map;

/** The tags a capture request carried, handed back with its capture result. */
public final class CaptureTags {
    public final Map<String, Object> tags;

    public CaptureTags(Map<String, Object> tags) {
        this.tags = Collections.unmodifiableMap(tags);
    }
}
