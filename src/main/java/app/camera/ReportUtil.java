package app.camera;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the location SDK's events to its log service. The service is AMap's and is not reached from
 * here: the batches are written to the Android log and kept in sent, and the list is emptied.
 */
public final class ReportUtil {
    public static final List<List<String>> sent = new ArrayList<>();

    public static void upload(List events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        List<String> batch = new ArrayList<>(events);
        Log.i("ReportUtil", "events " + batch);
        sent.add(batch);
        events.clear();
    }
}
