// Stands in for the face-verification SDK's request log (outside code that no registry serves): when
// on, each request's body is written to the Android log under its verify id and action.
package com.dtf.face.utils;

import android.util.Log;

public final class LogUtils {
    public static boolean enabled;

    private LogUtils() {
    }

    public static boolean needLog() {
        return enabled;
    }

    public static void save(String zimId, String action, String body) {
        Log.d("LogUtils", zimId + " " + action + " " + body);
    }
}
