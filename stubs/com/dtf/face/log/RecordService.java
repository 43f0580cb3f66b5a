// Stands in for the face-verification SDK's event log (outside code that no registry serves): it
// writes each event to the Android log.
package com.dtf.face.log;

import android.util.Log;

public final class RecordService {
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public void recordEvent(int level, String name, String... pairs) {
        Log.i("RecordService", level + " " + name + " " + String.join(",", pairs));
    }

    public void recordException(Throwable t) {
        Log.w("RecordService", getStackTraceString(t));
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
