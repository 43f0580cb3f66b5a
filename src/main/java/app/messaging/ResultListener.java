package app.messaging;

import java.io.Serializable;
import java.util.HashMap;

/** Where a database operation's outcome goes: its result, or an error with its details. */
public interface ResultListener {
    void sendSuccess(Serializable result);

    void reportError(String message, HashMap details);
}
