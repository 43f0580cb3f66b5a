package com.syvonix.lib.applet.api.userprofile

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallbacks
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import o5.a
import o5.b_2
import o5.q_2
import org.json.JSONObject

internal class UserProfileApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val API_GET_USER_PROFILE = "getUserProfile"
    }

    /**
     * Leaves the bulky package fields out of the serialized app info.
     */
    private class ProfileFieldSkipFilter : a {
        override fun shouldSkipField(f: b_2): Boolean {
            return f.a() == "appJson" || f.a() == "packages" || f.a() == "info"
        }

        override fun shouldSkipClass(clazz: Class<*>): Boolean {
            return false
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_GET_USER_PROFILE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_USER_PROFILE -> getUserProfile(event, callback)
        }
    }

    /**
     * The user-info scope is requested on every call because of setAlwaysRequest(true). A denial
     * answers with authDeny. A grant with no profile handler class configured answers as
     * unimplemented.
     */
    private fun getUserProfile(event: String, callback: ICallback) {
        val scopeRequest = ScopeRequest().apply {
            addScope("scope.userInfo")
            setAlwaysRequest(true)
        }
        AppletScopeManager(context, host.appId).requestScope(host, scopeRequest) { success ->
            if (success) {
                // An empty handler class name is treated the same as a null one.
                if (host.finAppConfig.run { getUserProfileHandlerClass.isNullOrEmpty() }) {
                    apiUnimplemented(callback, event)
                } else {
                    host.invokeAidlServerApi(API_GET_USER_PROFILE) {
                        val finAppInfo = host.finAppInfo
                        val finAppInfoJson = q_2().apply { b(ProfileFieldSkipFilter()) }
                                .a()
                                .g(finAppInfo)

                        // Only the length of the serialized app info is logged, never its content.
                        FLog.i(
                                "InnerApi",
                                "AIDL-getUserProfile-appId:${host.appId}, finAppInfoJson.length:${finAppInfoJson.length}"
                        )

                        // The reply comes back through an IpcCallbacks stub, and each outcome is
                        // mapped onto the applet callback.
                        requestUserProfile(host.appId, finAppInfoJson, object : IpcCallbacks.Stub() {
                            override fun onSuccess(result: String?) {
                                // A null result is reported as a plain failure, not as an empty
                                // object.
                                if (result != null) {
                                    callback.onSuccess(JSONObject(result))
                                } else {
                                    callback.onFail(apiFail(event))
                                }
                            }

                            override fun onError(errCode: Int, errMsg: String?) {
                                // A null or empty message falls back to the default failure text.
                                // errCode is never forwarded.
                                if (errMsg.isNullOrEmpty()) {
                                    callback.onFail(apiFail(event))
                                } else {
                                    callback.onFail(apiFail(event, errMsg))
                                }
                            }

                            override fun onCancel() {
                            }
                        })
                    }
                }
            } else {
                callback.authDeny(event)
            }
        }
    }
}
