package app.camera;

import java.nio.charset.StandardCharsets;

/** The location core's settings keys: a setting is stored under the MD5 of its name. */
public final class SettingsStore {
    private SettingsStore() {
    }

    public static String get(String name) {
        return Md5Utils.md5Hex(name.getBytes(StandardCharsets.UTF_8));
    }
}
