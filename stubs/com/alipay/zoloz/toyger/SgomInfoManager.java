// Stands in for the face-verification SDK's security-info recorder (outside code that no registry
// serves): it keeps the last value recorded under each key, and hands back the one it replaces.
package com.alipay.zoloz.toyger;

import java.util.concurrent.ConcurrentHashMap;

public final class SgomInfoManager {
    public static final ConcurrentHashMap<Integer, Object> INFO = new ConcurrentHashMap<>();

    private SgomInfoManager() {
    }

    /** Where the SDK reports crashes of its collectors; none by default. */
    public static IReport sReportCrash;

    public interface IReport {
        void onReport(String name, String kind, Throwable error);
    }

    public static String updateSgomInfo(int key, Object value) {
        Object previous = value == null ? INFO.remove(key) : INFO.put(key, value);
        return previous == null ? null : String.valueOf(previous);
    }
}
