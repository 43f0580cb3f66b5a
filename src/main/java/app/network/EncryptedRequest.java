/*
 * Builds a request whose body is the RequestParams JSON, encrypted with AES in CBC mode under the
 * key and IV carried by EncryptInfo. That ciphertext goes out in a JSON envelope beside the
 * wrapped key, the IV and the key type. The URL, method and traceId header come from RequestBase,
 * and info.requestParams becomes the params that body() encrypts.
 */
package app.network;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.EncryptInfo;

/** A request whose fields travel AES-encrypted (CBC, PKCS#5), beside the wrapped key and the IV. */
public final class EncryptedRequest extends RequestBase {
    public final EncryptInfo info;
    /** Whether the request may switch to the mobile network. */
    public boolean networkSwitch;

    public EncryptedRequest(String url, EncryptInfo info, String traceId) {
        super(info.requestParams, url, "POST", traceId);
        this.info = info;
    }

    @Override
    public String body() {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws; that
            // surfaces below as IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(info.aesKey, "AES"), new IvParameterSpec(info.aesIv));
            byte[] sealed = cipher.doFinal(params.toJson().toString().getBytes("UTF-8"));
            // NO_WRAP keeps each Base64 value on one line, and a null wrapped key is sent as "".
            return new JSONObject()
                    .put("encrypted", Base64.encodeToString(sealed, Base64.NO_WRAP))
                    .put("reqdata", info.encryptedKey == null ? "" : info.encryptedKey)
                    .put("iv", Base64.encodeToString(info.aesIv, Base64.NO_WRAP))
                    .put("keyType", info.keyType).toString();
        } catch (JSONException e) {
            // This catch comes before the broad one, so JSON errors are rethrown without the
            // encryption message.
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalStateException("request not encrypted", e);
        }
    }
}
