package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.f.c.s_2
import org.json.JSONArray
import org.json.JSONObject

object HeaderConverter {

    /**
     * Every name returned by b() gets the list that b(name) returns for it.
     */
    fun s_2.toMapHeaders(): Map<String, List<String>> {
        val names = b()
        val map = mutableMapOf<String, List<String>>()
        names.forEach { name ->
            map[name] = b(name)
        }
        return map
    }

    fun convertHeaders(headers: Map<String, List<String>>): ResponseInfo {
        // With no headers, both fields are still present, just empty.
        if (headers.isEmpty()) {
            return ResponseInfo(header = JSONArray(), headers = JSONObject())
        }

        val keys = headers.keys
        val header = JSONArray()
        // Each key maps to its values joined with ", ", e.g. ["a", "b"] -> "a, b".
        val newHeaders = JSONObject().apply {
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

        return ResponseInfo(header = header, headers = newHeaders)
    }

}
