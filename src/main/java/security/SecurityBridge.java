package security;

import com.alipay.zoloz.toyger.SgomInfoManager;

import java.lang.reflect.Method;

/**
 * The device-security collector: update records a setting for it, and when a collector is present
 * (instance with its collect method) the bridge runs it. None is bundled with the app.
 */
public final class SecurityBridge {
    public static Object instance;
    public static Method collectMethod;

    private SecurityBridge() {
    }

    public static void update(int key, Object value) {
        SgomInfoManager.updateSgomInfo(key, value);
    }
}
