package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.signing.EventSigner
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's events for the host app's modules (its map, its WebRTC engine): a module registers for
 * the events it takes. An event reaches the module only with the signature the SDK made over it;
 * the module answers through the sender's handler.
 */
object EventHelper {

    /** A host app's module: takes an event (params as the sender gives them) and answers [handler]. */
    fun interface EventReceiver {
        fun onEvent(host: Host, event: String, params: Any?, callbackId: String?, handler: FinEventHandler?)
    }

    private val receivers = ConcurrentHashMap<String, EventReceiver>()

    /** The module that takes the named events; null lets them go. */
    @JvmStatic
    fun register(receiver: EventReceiver?, vararg events: String) {
        for (event in events) {
            if (receiver == null) receivers.remove(event) else receivers[event] = receiver
        }
    }

    /** An event with JSON params; a wrong signature or no module answers [handler] an error message. */
    fun invokeEvent(host: Host, event: String, params: String, callbackId: String?, handler: FinEventHandler, sign: String) {
        deliver(host, event, params, callbackId, handler, sign == EventSigner.signWithJsonKeys(event, params, callbackId), false)
    }

    /** An event over a list of ids, answered to nobody. */
    fun invokeListEvent(host: Host, event: String, list: List<String>, callbackId: String?, sign: String) {
        deliver(host, event, list, callbackId, null, sign == EventSigner.signWithHash(event, list), false)
    }

    /** [invokeEvent] for senders that take a refused event as a null result. */
    internal fun publish(host: Host, event: String, params: String, callbackId: String?, handler: FinEventHandler, sign: String) {
        deliver(host, event, params, callbackId, handler, sign == EventSigner.signWithJsonKeys(event, params, callbackId), true)
    }

    private fun deliver(host: Host, event: String, params: Any, callbackId: String?, handler: FinEventHandler?, signed: Boolean, refusedAsNull: Boolean) {
        val receiver = receivers[event]
        val refusal = when {
            !signed -> "invalid sign"
            receiver == null -> "no module for $event"
            else -> return receiver.onEvent(host, event, params, callbackId, handler)
        }
        handler?.invoke(event, callbackId, if (refusedAsNull) null else refusal)
    }
}
