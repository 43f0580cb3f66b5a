package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A host class (named by FinAppConfig.appJsonHandlerClass, made with its no-argument constructor)
 * that is handed the applet's app.json extra data when the applet's environment starts.
 */
interface IAppJsonHandler {
    fun onAppJsonInit(finAppInfo: FinAppInfo, extraData: String)
}
