package app.net.report;

/** The China Unicom login's log text. */
public final class LogHelper {
    public static final StringBuilder buffer = new StringBuilder();

    private LogHelper() {
    }
}
