package com.syvonix.lib.applet.api.i;

/** Shared string-building helpers. */
public final class b_2 {
    private b_2() {
    }

    /** Appends a then b to builder and returns the whole text. */
    public static String concat(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /**
     * Writes a capture result's flash state to the picture's EXIF Flash tag: fired 1, ready but not
     * fired 0, no flash 32; an unknown state writes nothing.
     */
    public static void writeFlashTag(Object captureResult, app.support.ExifBuilder exif) {
        int flashState = ((app.core.CaptureResultInfo) captureResult).getFlashState();
        if (flashState == 1) {
            return;
        }
        String value = flashState == 4 ? "1" : flashState == 3 ? "0" : "32";
        exif.setAttribute("Flash", exif.attributes, value);
    }
}
