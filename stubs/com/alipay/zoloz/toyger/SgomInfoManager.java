// Stands in for the face-verification SDK's security-info recorder (outside code that no registry
// serves): it keeps the last value recorded under each key.
package com.alipay.zoloz.toyger;

import java.util.concurrent.ConcurrentHashMap;

public final class SgomInfoManager {
    public static final ConcurrentHashMap<Integer, Object> INFO = new ConcurrentHashMap<>();

    private SgomInfoManager() {
    }

    public static void updateSgomInfo(int key, Object value) {
        if (value == null) {
            INFO.remove(key);
        } else {
            INFO.put(key, value);
        }
    }
}
