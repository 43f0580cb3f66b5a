package com.syvonix.lib.applet.debugger.remotedebug.channel

import org.json.JSONObject

/**
 * The first frame on the debug server's socket: it names the channel (type 1) this device joins.
 */
object ChannelEncoder {
    @JvmStatic
    fun encode(channelId: String): String =
        JSONObject().put("type", 1).put("data", JSONObject().put("channelId", channelId)).toString()
}
