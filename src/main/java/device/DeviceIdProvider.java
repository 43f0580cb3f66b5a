package device;

import android.os.Build;

/** The device id the face session reports: the build fingerprint's hash, or "" if none. */
public final class DeviceIdProvider {
    public static String fetchId() {
        String fingerprint = Build.FINGERPRINT;
        return fingerprint == null || fingerprint.isEmpty() ? "" : Integer.toHexString(fingerprint.hashCode());
    }
}
