package common;

import java.io.Closeable;

import params.AuthParams;

/** The one-tap login SDK's parameter helpers, and closing a resource after a failure. */
public final class Helpers {
    public static void putResultCode(AuthParams params, String resultCode) {
        params.put("resultCode", resultCode);
    }

    public static void putInterfaceType(AuthParams params, String interfaceType) {
        params.put("interfacetype", interfaceType);
    }

    /** Closes the resource; a failure to close is added to the first failure (or thrown if none). */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            if (cause == null) {
                throw new RuntimeException(t);
            }
            cause.addSuppressed(t);
        }
    }
}
