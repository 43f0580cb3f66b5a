// Stands in for the face-verification SDK's POP client helpers (outside code that no registry serves):
// e(key) tells whether there is no response key, sd9 decrypts a response's Base64 AES text with it;
// f sends a request to the verification cloud (c: its host, a_4 and b: the app's key and secret),
// answered in-process by the cloud's stand-in.
package com.alipay.face.network;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PopNetHelper {
    public static String a_4;
    public static String b;
    public static String c;

    public static void f(com.dtf.face.network.model.NetworkEnv env, String action, String version, java.util.Map body,
                         com.dtf.face.network.APICallback<String> callback) {
        com.dtf.face.network.ZimServer.pop(action, body, callback);
    }

    public static boolean e(String key) {
        return TextUtils.isEmpty(key);
    }

    /** The decrypted text, or null when it cannot be decrypted with the key. */
    public static String sd9(byte[] encrypted, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
