package appstate;

/** The app's state that the bridge takes up: its current value. */
public final class AppState {
    private static final AppState INSTANCE = new AppState();

    public Object current;

    public static AppState get() {
        return INSTANCE;
    }
}
