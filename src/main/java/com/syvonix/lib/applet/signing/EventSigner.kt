/*
 * Builds a comma-joined string from an event name plus optional parts and returns its digest from
 * the SDK core's messageDigestBySM. The parts can be the top-level key names of a JSON object, an
 * extra string, an object's hash code or int codes. Only JSON key names go in, never values. The
 * SDK core manager is fetched lazily on the first digest.
 */
package com.syvonix.lib.applet.signing

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.utils.SdkCoreHolder
import org.json.JSONObject

object EventSigner {

    private object ServiceProvider : () -> FinClipSDKCoreManager {
        override fun invoke(): FinClipSDKCoreManager = SdkCoreHolder.instance
    }


    private val serviceLazy : Lazy<FinClipSDKCoreManager> = lazy(ServiceProvider)

    private val service : FinClipSDKCoreManager by serviceLazy

    private fun digest(content: String): String {
        return service.messageDigestBySM(content)
    }

    /**
     * Example: event "tap", JSON {"a":1,"b":2} and extra "x" give "tap,a,b,x" before the digest.
     * Key order follows JSONObject's iterator, and malformed JSON throws JSONException.
     */
    fun signWithJsonKeys(event: String, json: String?, extra: String?): String {
        val builder = StringBuilder(event)

        if (json != null) {
            val keys = JSONObject(json).keys()
            while (keys.hasNext()) {
                builder.append(",").append(keys.next())
            }
        }

        if (extra != null) {
            builder.append(",").append(extra)
        }

        return digest(builder.toString())
    }

    /**
     * A null obj signs only the event name. Objects with equal hash codes give equal signatures.
     */
    fun signWithHash(event: String, obj: Any?): String {
        val builder = StringBuilder(event)
        if (obj != null) {
            builder.append(",").append(obj.hashCode())
        }

        return digest(builder.toString())
    }

    fun signWithIntCode(event: String, json: String?, code: Int): String {
        return signWithIntArray(event, json, intArrayOf(code))
    }

    fun signWithIntArray(event: String, json: String?, codes: IntArray?): String {
        val builder = StringBuilder(event)

        if (json != null) {
            val keys = JSONObject(json).keys()
            while (keys.hasNext()) {
                builder.append(",").append(keys.next())
            }
        }

        if (codes != null) {
            for (code in codes) {
                // Each code is narrowed to Short before appending, so 70000 appends 4464.
                builder.append(",").append(code.toShort())
            }
        }

        return digest(builder.toString())
    }
}
