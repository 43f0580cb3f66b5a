package com.syvonix.lib.applet.sdk.event.handler

/**
 * The SDK side of an event sent to a host app's module (its map, its WebRTC engine): the module
 * answers the event with its result (an error message, or null, when it can't), and may ask the
 * sender for things it holds ([customInvoke]).
 */
interface FinEventHandler {

    fun invoke(event: String, callbackId: String?, result: Any?)

    /** A request of the module to the sender; a sender that holds nothing for it answers null. */
    fun customInvoke(action: String, obj: Any?): Any? = null
}
