package face.loading;

/** Posted work of the loading screen: 0 checks the permissions again (after Settings), 1 builds the UI on the main thread. */
public final class MessagePoster implements Runnable {
    public final FaceLoadingActivity activity;
    public final int kind;

    public MessagePoster(FaceLoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            if (FaceLoadingActivity.superCheckPermissions(activity)) {
                activity.onPermissionGranted();
            }
        } else {
            activity.initToygerUi();
        }
    }
}
