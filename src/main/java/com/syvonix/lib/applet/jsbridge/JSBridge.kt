package com.syvonix.lib.applet.jsbridge

/**
 * A bridge that answers its async calls itself ([invokeCallback], which ApisManager hands the
 * result) and takes the page's publishes as [publishEvent]; the web forms take the same path.
 */
interface JSBridge : IJSBridge {

    fun invokeCallback(callbackId: String?, result: String?)

    fun publishEvent(event: String?, params: String?, viewIds: String?)

    override fun publish(event: String?, params: String?, viewIds: String?) = publishEvent(event, params, viewIds)

    override fun webInvoke(event: String?, params: String?, callbackId: String) = invokeAsync(event, params, callbackId)

    override fun webPublish(event: String?, params: String?, viewIds: String?) = publishEvent(event, params, viewIds)
}
