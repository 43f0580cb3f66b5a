package com.syvonix.lib.applet.utils;

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager;

public final class HashUtils {

    /** The default (non-SM) digest: MD5 as lower-case hex. */
    public static String hash(String content) {
        return MD5Utils.getMD5String(content);
    }

    /** Decodes a stored domain certificate, trying the SM decoding when the default one fails. */
    public static String decryptCrt(String crt) {
        if (crt == null) {
            return null;
        }
        FinClipSDKCoreManager manager = SdkCoreHolder.Companion.getInstance();
        String decoded = manager.decodeKey(crt);
        return decoded == null || decoded.trim().isEmpty() ? manager.decodeKeyBySM(crt) : decoded;
    }
}
