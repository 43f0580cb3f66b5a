package report;

import app.camera.HexUtils;

/**
 * The China Unicom login's session key (32 characters: the AES key, then its IV) that answers are
 * encrypted with, made once per run, and the access point name of the data network in use.
 */
public final class ClientKeys {
    private static String key;
    public static String apn;

    private ClientKeys() {
    }

    public static synchronized String sessionKey() {
        if (key == null) {
            key = HexUtils.randomId();
        }
        return key;
    }
}
