package face;

/** Holds the controller a posted task works on. */
public final class ControllerHandle {
    public final FaceVerifyController controller;

    public ControllerHandle(FaceVerifyController controller) {
        this.controller = controller;
    }
}
