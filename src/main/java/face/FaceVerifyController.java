package face;

import android.content.Context;

/**
 * The face scan's controller: reports to its listener, and when the settings ask for the scan's video
 * and no recorder holds it yet, uploads it (RunnableTask kind 15) before going on.
 */
public final class FaceVerifyController {
    /** Receives the scan's errors and its uploaded video. */
    public interface Listener {
        void onError(int code);

        void onVideoUploaded(String fileName);
    }

    /** The scan's settings. */
    public static final class Config {
        public boolean uploadVideo;
    }

    public static final Config config = new Config();

    public final Context appContext;
    public Listener listener;
    public Object recorder;

    public FaceVerifyController(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    public void onError(int code) {
        Listener current = listener;
        if (current != null) {
            current.onError(code);
        }
    }
}
