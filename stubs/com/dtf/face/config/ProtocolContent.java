// Stands in for the face-verification SDK's protocol content (outside code that no registry serves):
// the verification's steps (document and client configurations) in order, and the current one.
package com.dtf.face.config;

import java.util.ArrayList;
import java.util.List;

public class ProtocolContent {
    public SolutionConfig solutionConfig;
    public AndroidClientConfig androidClientConfig;
    public final List<Object> protocols = new ArrayList<>();
    public int current;

    public String getCurrentProtocolName() {
        return current < protocols.size() ? protocols.get(current).getClass().getSimpleName() : null;
    }

    public boolean hasNextProtocol() {
        return current + 1 < protocols.size();
    }

    /** Moves to the next step and returns it, or null at the end. */
    public Object getNextProtocol() {
        if (!hasNextProtocol()) {
            return null;
        }
        return protocols.get(++current);
    }
}
