package app.camera;

/** The SDK a privacy check is for. */
public final class SdkInfo {
    private final String name;

    public SdkInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
