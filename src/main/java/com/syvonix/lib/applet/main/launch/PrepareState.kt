package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.rest.model.ApiError

/**
 * The crypt load: an applet opened by its code (trial, development and temporary versions, managed
 * applets, components) has its info asked of the store by code id, in the store's signed request;
 * then it loads as InitialLoadState does.
 */
class PrepareState(
    host: Host,
    callback: AppletEventCallback
) : InitialLoadState(host, callback) {

    override fun requestAppletInfo(onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit) {
        finAppInfoManager.loadAppletByCode(
            finAppInfo.from, host.isComponent, finAppInfo._componentAllowLoadApplet,
            finAppInfo.codeId.orEmpty(), finAppInfo.sequence, finAppInfo.appType, "",
            appStorage.findApplet(finAppInfo.appId, finAppInfo.appType), onSuccess, onError
        )
    }
}
