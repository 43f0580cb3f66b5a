package events;

import java.util.Map;

/** A plug-in result sink that takes a map of named values. */
public interface MapCallback extends Callback {
    void onResult(Map<String, Object> result);
}
