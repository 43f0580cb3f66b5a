/*
 * Handles getUserProfile. It requests scope.userInfo with always-request set, and once that is
 * granted it forwards the call over AIDL only if the config names a user profile handler class.
 * The applet's info is serialized with Gson minus the fields rejected by ProfileFieldSkipFilter,
 * and it is sent along with the app id. IPC outcomes are mapped back onto the applet callback: a
 * non-null result string succeeds, and every other path fails with apiFail.
 */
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
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import org.json.JSONObject

internal class UserProfileApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val API_GET_USER_PROFILE = "getUserProfile"
    }

    /**
     * Leaves the bulky package fields out of the serialized app info.
     */
    private class ProfileFieldSkipFilter : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes): Boolean {
            // Matching is by field name alone across the whole serialized object graph, so a field
            // named "info" in any nested object is dropped too.
            return f.name == "appJson" || f.name == "packages" || f.name == "info"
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

    private fun getUserProfile(event: String, callback: ICallback) {
        val scopeRequest = ScopeRequest().apply {
            addScope("scope.userInfo")
            setAlwaysRequest(true)
        }
        AppletScopeManager(context, host.appId).requestScope(host, scopeRequest) { success ->
            if (success) {
                // With no handler class configured, the call reports apiUnimplemented and skips
                // the IPC round trip.
                if (host.finAppConfig.run { getUserProfileHandlerClass.isNullOrEmpty() }) {
                    apiUnimplemented(callback, event)
                } else {
                    // requestUserProfile is called on the receiver that invokeAidlServerApi passes
                    // to this lambda.
                    host.invokeAidlServerApi(API_GET_USER_PROFILE) {
                        val finAppInfo = host.finAppInfo
                        val finAppInfoJson = GsonBuilder().apply { setExclusionStrategies(ProfileFieldSkipFilter()) }
                                .create()
                                .toJson(finAppInfo)

                        // Only the length of the serialized info is logged, not its content.
                        FLog.i(
                                "InnerApi",
                                "AIDL-getUserProfile-appId:${host.appId}, finAppInfoJson.length:${finAppInfoJson.length}"
                        )

                        requestUserProfile(host.appId, finAppInfoJson, object : IpcCallbacks.Stub() {
                            override fun onSuccess(result: String?) {
                                if (result != null) {
                                    // The IPC result string is parsed into the JSON payload
                                    // returned to the applet.
                                    callback.onSuccess(JSONObject(result))
                                } else {
                                    callback.onFail(apiFail(event))
                                }
                            }

                            // errCode is not forwarded; the message is attached only when
                            // non-empty.
                            override fun onError(errCode: Int, errMsg: String?) {
                                if (errMsg.isNullOrEmpty()) {
                                    callback.onFail(apiFail(event))
                                } else {
                                    callback.onFail(apiFail(event, errMsg))
                                }
                            }

                            // A cancellation on the server side reaches the applet as an ordinary
                            // failure.
                            override fun onCancel() {
                                callback.onFail(apiFail(event))
                            }
                        })
                    }
                }
            } else {
                // A denied scope ends here with authDeny, and no IPC call is made.
                callback.authDeny(event)
            }
        }
    }
}
