package com.syvonix.lib.applet.utils;

import java.lang.reflect.Method;

public final class ReflectUtils {
    private ReflectUtils() {
    }

    /**
     * Whether the object's class declares or inherits a method of that name; false for null.
     */
    public static boolean hasMethod(Object target, String methodName) {
        if (target == null || methodName == null) {
            return false;
        }
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
