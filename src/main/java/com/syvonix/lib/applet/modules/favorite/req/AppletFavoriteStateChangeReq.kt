/*
 * Request that changes an applet's favorite state for a user. generateSign stamps the current
 * time, then signs the fields as "key=value" strings, in a fixed order that includes uuid.
 */
package com.syvonix.lib.applet.modules.favorite.req

import com.syvonix.lib.applet.rest.model.BaseReq
import com.syvonix.lib.applet.store.SignUtils

internal data class AppletFavoriteStateChangeReq(
        val appId: String,
        val currentUserId: String,
        val encryptedUserId: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // The timestamp is set before signing so that the signed value matches the one sent.
        timestamp = System.currentTimeMillis()
        sign = SignUtils.signParams(
                sdkSecret,
                encryptionType,
                "appId=$appId",
                "currentUserId=$currentUserId",
                "encryptedUserId=$encryptedUserId",
                "timestamp=$timestamp",
                "uuid=$uuid"
        )
    }
}
