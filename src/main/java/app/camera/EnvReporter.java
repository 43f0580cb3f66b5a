package app.camera;

import com.dtf.face.log.RecordService;

/** Records the face flow's environment steps. */
public final class EnvReporter {
    private EnvReporter() {
    }

    public static void report(int step) {
        RecordService.getInstance().recordEvent(2, "envReport", "step", String.valueOf(step));
    }
}
