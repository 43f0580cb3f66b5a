package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.rest.model.Package

/**
 * The engine that runs the applet's service scripts (a hidden WebView or J2V8). The service's
 * bridge calls come in through IJSBridge: invoke reaches the APIs, publish the custom events and
 * the pages.
 */
interface IJSEngine : IJSBridge {

    fun start()

    fun executeJavaScript(script: String, callback: ValueCallback<String>?)

    fun evaluateJavascript(script: String) = executeJavaScript(script, null)

    /**
     * The text of a file of the applet's package, or null when there is none.
     */
    fun readSource(path: String): String?

    fun loadPackages(packages: List<Package>, valueCallback: ValueCallback<String>)

    /**
     * A publish of the service: the engine's own custom events, or an event for the pages.
     */
    fun handleCustomEvent(event: String?, params: String?, viewIds: String?)

    fun invokeServiceCallback(callbackId: String?, data: String?)

    fun sendToPageBridge(event: String?, params: String?, viewIds: String?)

    fun sendSyncEvent(event: String?, params: String?): String?

    fun dispatchEvent(event: String?, params: String?, callbackId: String)

    fun release()

    fun destroy()

    override fun invokeSync(event: String?, params: String?): String? = sendSyncEvent(event, params)

    override fun invokeAsync(event: String?, params: String?, callbackId: String) = dispatchEvent(event, params, callbackId)

    override fun publish(event: String?, params: String?, viewIds: String?) = handleCustomEvent(event, params, viewIds)

    override fun webInvoke(event: String?, params: String?, callbackId: String) = dispatchEvent(event, params, callbackId)

    override fun webPublish(event: String?, params: String?, viewIds: String?) = sendToPageBridge(event, params, viewIds)
}
