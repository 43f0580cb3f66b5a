package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.store.SignUtils

/** An applet user's current data key (hex), its IV, its version and when it expires (epoch ms). */
data class UserCryptoKey(
    val encryptKey: String?,
    val iv: String?,
    val version: String?,
    val expireTime: Long
)

/** The store's answer with a user's current data key; the same fields as UserCryptoKey. */
data class UserCryptoKeyResp(
    val encryptKey: String?,
    val iv: String?,
    val version: String?,
    val expireTime: Long
)

/** Asks the store for the user's current data key of an applet; one of the user ids is set. */
class UserCryptoKeyReq(
    val appId: String,
    val userId: String?,
    val encryptedUserId: String?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis()
        sign = SignUtils.signParams(
            sdkSecret, encryptionType, "appId=$appId", "encryptedUserId=${encryptedUserId.orEmpty()}",
            "timestamp=$timestamp", "userId=${userId.orEmpty()}", "uuid=$uuid"
        )
    }
}
