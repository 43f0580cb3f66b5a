package app.bridge.platform;

import com.dtf.toyger.base.face.ToygerFaceService;

/**
 * The running face scan: whether the colour-light (photinus) check is on, and its algorithm service;
 * the check's video files (media), awaited from fileStartTime, after which the scan proceeds.
 */
public final class FaceSessionState {
    public static final FaceSessionState instance = new FaceSessionState();

    public boolean photinusEnabled;
    public ToygerFaceService toygerFaceService;

    public Long fileStartTime = 0L;
    public final Media media = new Media();
    public boolean waitingForFiles;
    /** What the scan does once its files are there. */
    public Runnable next;

    /** The check's video files. */
    public static final class Media {
        public String primaryPath;
        public String secondaryPath;
    }

    /** Goes on with the scan once no files are awaited. */
    public void proceed() {
        Runnable step = next;
        if (!waitingForFiles && step != null) {
            next = null;
            step.run();
        }
    }
}
