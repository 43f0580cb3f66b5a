package app.bridge.platform;

import com.dtf.toyger.base.face.ToygerFaceService;

/** The running face scan: whether the colour-light (photinus) check is on, and its algorithm service. */
public final class FaceSessionState {
    public static final FaceSessionState instance = new FaceSessionState();

    public boolean photinusEnabled;
    public ToygerFaceService toygerFaceService;
}
