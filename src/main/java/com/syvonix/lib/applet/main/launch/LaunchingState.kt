package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.rest.model.ApiError

/**
 * The direct load: the applet's info comes straight from the host app's local interface when the
 * applet is a local-interface one (no store request), else from the store as in InitialLoadState;
 * then it loads as InitialLoadState does.
 */
class LaunchingState(
    host: Host,
    callback: AppletEventCallback
) : InitialLoadState(host, callback) {

    override fun requestAppletInfo(onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit) {
        finAppInfoManager.loadGrayAppletVersion(
            finAppInfo.from, host.isComponent, finAppInfo._componentAllowLoadApplet,
            finAppInfo.isLocalInterfaceApplet, finAppInfo.appId, finAppInfo.appType, finAppInfo.sequence,
            appStorage.findApplet(finAppInfo.appId, finAppInfo.appType), GrayVersionManager.getGrayVersionConfigs(finAppInfo.appId),
            finAppInfo.startParams, extraDataMap(), onSuccess, onError
        )
    }
}
