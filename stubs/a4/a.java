// Stands in for the China Mobile one-tap login SDK's event log (outside code that no registry
// serves): c(name) writes the named event to the Android log.
package a4;

import android.util.Log;

public final class a {
    public static void c(String event) {
        Log.i("UmcEvent", event);
    }
}
