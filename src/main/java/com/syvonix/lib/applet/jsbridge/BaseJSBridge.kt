package com.syvonix.lib.applet.jsbridge

/**
 * A bridge for a WebView of the SDK's own (a worker, the vConsole): a subclass overrides the
 * invoke and publish forms it answers; the web forms take the same path.
 */
abstract class BaseJSBridge : IJSBridge {

    override fun getBridgeTag(): String = javaClass.simpleName

    /** The synchronous form; null sends the call on to the asynchronous one. */
    open fun invoke(event: String?, param: String?): String? = null

    /** The asynchronous form; the answer, if any, goes back under callbackId. */
    open fun invoke(event: String?, param: String?, callbackId: String) {}

    override fun invokeSync(event: String?, params: String?): String? = invoke(event, params)

    override fun invokeAsync(event: String?, params: String?, callbackId: String) = invoke(event, params, callbackId)

    /** A publish the bridge does not handle is dropped. */
    override fun publish(event: String?, params: String?, viewIds: String?) {}

    override fun webInvoke(event: String?, params: String?, callbackId: String) = invoke(event, params, callbackId)

    override fun webPublish(event: String?, params: String?, viewIds: String?) = publish(event, params, viewIds)
}
