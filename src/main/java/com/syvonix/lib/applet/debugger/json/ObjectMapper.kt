/*
 * Converts debugger message objects into org.json trees for the debug sockets. convertValue
 * accepts only JSONObject as the target type and hands the work to a recursive toJson, so a
 * DevToolsMessage wraps a payload that in turn wraps an event, each one nested under "data".
 */
package com.syvonix.lib.applet.debugger.json

import com.syvonix.lib.applet.debugger.inspector.protocol.model.DevToolsEvent
import com.syvonix.lib.applet.debugger.remotedebug.message.DevToolsMessage
import com.syvonix.lib.applet.debugger.remotedebug.message.DevToolsPayload
import org.json.JSONObject

/**
 * Turns the debugger's message objects into the JSON sent on the sockets. Null fields are left
 * out.
 */
class ObjectMapper {

    fun <T> convertValue(value: Any, type: Class<T>): T {
        // Any other target type throws IllegalArgumentException here.
        require(type == JSONObject::class.java) { "unsupported type $type" }
        return type.cast(toJson(value))
    }

    /**
     * Values of unknown types are returned as they are, so a top-level value that is not converted
     * to a JSONObject makes the cast in convertValue throw ClassCastException.
     */
    private fun toJson(value: Any?): Any? = when (value) {
        null -> null
        is JSONObject -> value
        is DevToolsMessage -> JSONObject().put("type", value.type).put("data", toJson(value.data))
        is DevToolsPayload -> JSONObject().put("target", value.target).put("data", toJson(value.data))
        is DevToolsEvent -> JSONObject().apply {
            value.id?.let { put("id", it) }
            put("method", value.method)
            value.params?.let { put("params", it) }
        }
        else -> value
    }
}
