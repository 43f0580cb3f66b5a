/*
 * Serves three scope events: opening the permission settings page, reading the current
 * authorization state, and requesting one scope. openSetting either hands off to a custom handler
 * resolved from config or launches the built-in settings activity with REQUEST_CODE. When that
 * activity returns, onActivityResult replies with the refreshed settings. getSettingResult builds
 * the "authSetting" map from AppletScopeManager's list, merging the foreground and background
 * location scopes. authorizeScope checks the scope name, requests it, and records the outcome
 * before replying.
 */
package com.syvonix.lib.applet.api.setting

import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.createAppletScopeSettingIntent
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import org.json.JSONObject

internal class SettingApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val OPEN_SETTING = "openSetting"
        private const val GET_SETTING = "getSetting"
        private const val AUTHORIZE = "authorize"

        private const val SCOPE_USER_LOCATION = "scope.userLocation"

        /**
         * Links startActivityForResult in openSettingPage to onActivityResult; results carrying
         * any other request code are left to the base class.
         */
        private const val REQUEST_CODE = 1024
    }

    override fun apis(): Array<String> {
        return arrayOf(OPEN_SETTING, GET_SETTING, AUTHORIZE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            OPEN_SETTING -> openSettingPage(callback)
            GET_SETTING -> getSettingResult(event, callback)
            AUTHORIZE -> authorizeScope(event, param, callback)
        }
    }

    private fun openSettingPage(callback: ICallback) {
        val finAppInfo = host.finAppInfo
        val settingHandlerManager = IScopeSettingHandler.getInstance(host.finAppConfig.scopeSettingHandlerClass)
        // The custom page is used only when a handler instance exists and returns true for this
        // applet; that branch sends nothing back through the callback.
        if (settingHandlerManager?.customizeSettingPageOnAppletInfo(finAppInfo.toFinApplet()) == true) {
            settingHandlerManager.openCustomizeSettingPage(context, finAppInfo.toFinApplet())
        } else {
            val intent = createAppletScopeSettingIntent(context, finAppInfo.appId, finAppInfo.appTitle)
            callback.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        if (requestCode == REQUEST_CODE && callback != null) {
            // Replies under the OPEN_SETTING event name, so the openSetting caller receives the
            // settings as they stand after the user edited them.
            getSettingResult(OPEN_SETTING, callback)
        }
    }

    private fun getSettingResult(event: String, callback: ICallback) {
        val scopeList = AppletScopeManager(context, host.appId).getAppletScopeList(false)

        // Needed because only the background location scope may be in the list, in which case
        // scope.userLocation has to be synthesized below.
        val userLocationScopeExist = scopeList.any {
            it.scope == SCOPE_USER_LOCATION
        }
        val jsonObj = JSONObject()
        for (bean in scopeList) {
            if (bean.isLocationScope() || bean.isLocationBackgroundScope()) {
                // The combined status is derived from the whole list, so both location entries see
                // the same merged state.
                val combineLocationScope = AppletScopeBean.getCombineLocationScopeStatus(scopeList)
                if (bean.isLocationScope()) {
                    // Example: if the background scope is allowed so the combined status is at
                    // least allow-when-using, userLocation reports true even when its own
                    // isAllow() is false.
                    if (combineLocationScope.isAtLeastAllowWhenUsing()) {
                        jsonObj.put(bean.scope, true)
                    } else {
                        jsonObj.put(bean.scope, bean.isAllow())
                    }
                } else {
                    // For the background bean, userLocation is added as true only when it has no
                    // entry of its own; the background scope itself still reports its own
                    // isAllow().
                    if (!userLocationScopeExist && combineLocationScope.isAtLeastAllowWhenUsing()) {
                        jsonObj.put(SCOPE_USER_LOCATION, true)
                    }
                    jsonObj.put(bean.scope, bean.isAllow())
                }
            } else {
                jsonObj.put(bean.scope, bean.isAllow())
            }
        }
        // The reply is apiOk(event) with the per-scope booleans nested under "authSetting".
        val result = apiOk(event)
        result.put("authSetting", jsonObj)
        callback.onSuccess(result)
    }

    fun authorizeScope(event: String, param: JSONObject, callback: ICallback) {
        val scope = param.optString("scope")
        val scopeManager = AppletScopeManager(context, host.appId)
        // A non-null bean means the name is a recognized scope; otherwise the request is rejected
        // with invalidScope and no prompt is shown.
        val scopeBean = scopeManager.isScopeValid(scope)
        if (scopeBean != null) {
            val scopeRequest = ScopeRequest()
            scopeRequest.addScope(scopeBean)
            scopeManager.requestScope(host, scopeRequest) { success ->
                scopeManager.authResultCallback(scopeBean.scope, success)
                if (success) {
                    callback.onSuccess(apiOk(event))
                } else {
                    callback.authDeny(event)
                }
            }
        } else {
            callback.invalidScope(event)
        }
    }
}
