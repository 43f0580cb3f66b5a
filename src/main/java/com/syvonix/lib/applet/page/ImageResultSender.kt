/*
 * Builds the JSON reply for an image request and delivers it through the resolver's page core
 * under the stored callback id.
 */
package com.syvonix.lib.applet.page

import org.json.JSONObject

internal class ImageResultSender(private val resolver: PageImageResolver, private val callbackId: String?) : (String?, String?, String?) -> Unit {
    override fun invoke(p1: String?, p2: String?, p3: String?) {
        sendResult(p1, p2, p3)
    }

    fun sendResult(src: String? = null, fileExt: String? = null, fileData: String? = null) {
        // Null arguments appear as the text null inside the data URI.
        val json = JSONObject().put("src", src)
            .put("data", "data:image/$fileExt;base64,$fileData")
        resolver.pageCore.invokeCallback(callbackId, json.toString())
    }
}
