package com.syvonix.lib.applet.sdk.api

/**
 * The host's own handler of applets' network calls, created by class name from the SDK's config;
 * it takes over each API that isAPIDelegated answers true for.
 */
interface IAppletNetWorkRequestHandler {

    enum class DelegateNetWorkAPI { Request, DownloadFile, UploadFile }

    fun isAPIDelegated(api: DelegateNetWorkAPI): Boolean
}
