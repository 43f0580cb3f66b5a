package app.camera;

/** Set once a guide page needs the rare-character UI: the guide's WebView timers are resumed then. */
public final class WebViewFlags {
    public static boolean needResumeTimers;

    private WebViewFlags() {
    }
}
