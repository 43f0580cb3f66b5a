/*
 * Converts OkHttp headers into a map of each name to its values, then turns that map into a
 * ResponseInfo with a JSON object of joined values and a JSON array of the separate Set-Cookie
 * values.
 */
package com.syvonix.lib.applet.api.network

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

object HeaderConverter {

    /**
     * Every name returned by names() gets the list that values(name) returns for it.
     */
    fun toHeaderMap(headers: Headers): Map<String, List<String>> {
        val names = headers.names()
        val map = mutableMapOf<String, List<String>>()
        names.forEach { name ->
            map[name] = headers.values(name)
        }
        return map
    }

    fun convertHeaders(headers: Map<String, List<String>>): ResponseInfo {
        // An empty map yields an empty array and an empty object rather than null parts.
        if (headers.isEmpty()) {
            return ResponseInfo(JSONArray(), JSONObject())
        }

        val keys = headers.keys
        val header = JSONArray()
        val newHeaders = JSONObject().apply {
            // joinToString uses its default ", " separator, so values a and b become "a, b", and
            // its transform also adds each Set-Cookie value to header.
            keys.forEach { key ->
                put(
                    key, headers.getValue(key).joinToString {
                        // Set-Cookie values are also collected one by one
                        if (key.equals("Set-Cookie", ignoreCase = true)) {
                            header.put(it)
                        }
                        it
                    })
            }
        }

        return ResponseInfo(header, newHeaders)
    }

}
