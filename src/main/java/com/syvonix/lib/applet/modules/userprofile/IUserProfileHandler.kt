/*
 * Defines a pluggable source of user profile data for an applet, created by reflection from a
 * class name.
 */
package com.syvonix.lib.applet.modules.userprofile

import com.syvonix.lib.applet.modules.log.FLog

interface IUserProfileHandler {

    interface UserProfileCallback {
        fun onSuccess(userProfile: org.json.JSONObject?)

        fun onError(errmsg: String?)
    }

    fun getUserProfileWithAppletInfo(
        context: android.content.Context,
        finAppInfo: com.syvonix.lib.applet.client.FinAppInfo,
        callback: UserProfileCallback
    )

    companion object {

        private const val TAG = "IUserProfileHandler"

        // Returns null for a null or empty name, and also when creating the class fails for any
        // reason. Such failures are printed and logged, not thrown.
        fun getInstance(userProfileHandler: String?): IUserProfileHandler? {
            return try {
                if (userProfileHandler.isNullOrEmpty()) {
                    return null
                }
                Class.forName(userProfileHandler).newInstance() as IUserProfileHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", e)
                null
            }
        }
    }
}
