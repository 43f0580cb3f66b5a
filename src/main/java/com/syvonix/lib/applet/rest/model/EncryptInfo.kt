package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonParser
import com.syvonix.lib.applet.modules.common.gSon
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import java.util.Base64

/**
 * A store reply's data sent encrypted: encryptInfo is Base64 of SM4 (ECB, PKCS7) over the JSON
 * {"uuid": the request's uuid, "data": the reply's data}, keyed with the first 16 bytes of SM3 of
 * the store's sdkSecret.
 */
class EncryptInfo<T>(val encryptInfo: String?) {

    /** What the reply carries: the uuid of the request it answers, and its data. */
    class DecryptInfo<T>(val uuid: String?, val data: T?)

    /** The decrypted reply; uuid and data are null when it cannot be read with this secret. */
    fun decryptInfo(sdkSecret: String, dataClass: Class<T>): DecryptInfo<T> = try {
        val json = JsonParser.parseString(String(cipher(false, sdkSecret, Base64.getDecoder().decode(encryptInfo)), Charsets.UTF_8)).asJsonObject
        DecryptInfo(json.get("uuid")?.takeIf { !it.isJsonNull }?.asString, gSon.fromJson(json.get("data"), dataClass))
    } catch (e: Exception) {
        DecryptInfo(null, null)
    }

    companion object {
        fun cipher(encrypt: Boolean, sdkSecret: String, data: ByteArray): ByteArray {
            val secret = sdkSecret.toByteArray(Charsets.UTF_8)
            val key = ByteArray(32).also { SM3Digest().apply { update(secret, 0, secret.size) }.doFinal(it, 0) }
            val cipher = PaddedBufferedBlockCipher(SM4Engine())
            cipher.init(encrypt, KeyParameter(key, 0, 16))
            val out = ByteArray(cipher.getOutputSize(data.size))
            val length = cipher.processBytes(data, 0, data.size, out, 0)
            return out.copyOf(length + cipher.doFinal(out, length))
        }
    }
}
