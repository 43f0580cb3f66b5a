package face.loading;

/** The loading screen the face flow starts (FaceLoadingActivity holds all of its work). */
public final class FaceVerifyLoadingActivity extends FaceLoadingActivity {
}
