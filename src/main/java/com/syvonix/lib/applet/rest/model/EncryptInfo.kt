package com.syvonix.lib.applet.rest.model

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.modules.common.gSon
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import java.security.MessageDigest
import java.util.Base64

/**
 * A store reply sent encrypted: [encryptInfo] is Base64 of the SM4 (ECB, PKCS7) encryption, under
 * the MD5 of the store's SDK secret, of {"uuid": the request's uuid, "data": the reply}.
 */
class EncryptInfo<T>(val encryptInfo: String?) {

    class Decrypted<T>(val uuid: String, val data: T?)

    /** A reply that cannot be decrypted or read gives an empty uuid, which matches no request. */
    fun decryptInfo(sdkSecret: String, clazz: Class<T>): Decrypted<T> =
        try {
            val cipher = PaddedBufferedBlockCipher(SM4Engine())
            cipher.init(false, KeyParameter(MessageDigest.getInstance("MD5").digest(sdkSecret.toByteArray())))
            val input = Base64.getDecoder().decode(encryptInfo.orEmpty())
            val output = ByteArray(cipher.getOutputSize(input.size))
            val length = cipher.processBytes(input, 0, input.size, output, 0)
            val json = String(output, 0, length + cipher.doFinal(output, length), Charsets.UTF_8)
            val type = TypeToken.getParameterized(Decrypted::class.java, clazz).type
            gSon.fromJson<Decrypted<T>>(json, type)
        } catch (e: Exception) {
            Decrypted("", null)
        }
}
