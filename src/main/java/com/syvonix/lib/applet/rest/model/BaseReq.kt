package com.syvonix.lib.applet.rest.model

import java.util.UUID

/**
 * A signed store request: each request names its fields, in key order, in its own sign; uuid and
 * timestamp make every signed request unique.
 */
abstract class BaseReq {
    var uuid: String = UUID.randomUUID().toString()
    var timestamp: Long = 0
    var sign: String = ""

    abstract fun generateSign(sdkSecret: String, encryptionType: String)
}
