/*
 * Sends one request per checkLicense call and stores the returned config in a volatile field that
 * every getter reads. A refusal from the store clears that field, while a failed request leaves it
 * as it was. When no config is held, the getters fall back: isLicenseEnabled to true, the other
 * flags to false and the store count to null.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.store.api.StoreApiProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Asks the store for the licence it grants this app and keeps the answer. Until the store grants
 * one, nothing is allowed: no valid api url, no Android device, no device, no store count.
 */
class LicenseConfigManager(private val application: Application, private val finStoreConfig: FinStoreConfig) {

    interface OnFinishedListener {
        /** isPass: a licence was granted; isFromServer: the store answered (refusals included). */
        fun onFinished(isPass: Boolean, isFromServer: Boolean)
    }

    class LicenseReq(val bundleId: String, val deviceId: String)

    class LicenseConfig(
        val licenseEnabled: Boolean,
        val apiUrlValid: Boolean,
        val androidDeviceEnabled: Boolean,
        val deviceAllowed: Boolean,
        val appStoreNum: Int
    )

    /**
     * Written on the callback and read from any caller's thread.
     */
    @Volatile
    private var licenseConfig: LicenseConfig? = null

    fun checkLicense(listener: OnFinishedListener? = null) {
        // The device id is the persistent one from DeviceManager, so repeated checks send the same
        // pair.
        val req = LicenseReq(application.packageName, DeviceManager(application).getDeviceId())
        StoreApiProvider.getV1Api().getLicenseConfig(gSon.toJson(finStoreConfig), req)
            .enqueue(object : Callback<ApiResponse<LicenseConfig>> {
                override fun onResponse(call: Call<ApiResponse<LicenseConfig>>, response: Response<ApiResponse<LicenseConfig>>) {
                    // A non-2xx status or a body without data both count as a refusal.
                    val config = if (response.isSuccessful) response.body()?.data else null
                    if (config == null) {
                        FLog.e(TAG, "licence refused by ${finStoreConfig.apiServer}: ${response.code()}")
                    }
                    licenseConfig = config
                    listener?.onFinished(config != null, true)
                }

                override fun onFailure(call: Call<ApiResponse<LicenseConfig>>, t: Throwable) {
                    FLog.e(TAG, "licence request failed: ${t.message}")
                    // isFromServer is false, so the listener can tell a network failure from a
                    // store refusal.
                    listener?.onFinished(false, false)
                }
            })
    }

    /**
     * For example, before any answer or after a refusal, this gives true while isApiUrlValid gives
     * false.
     */
    fun isLicenseEnabled(): Boolean = licenseConfig?.licenseEnabled ?: true

    fun isApiUrlValid(): Boolean = licenseConfig?.apiUrlValid ?: false

    fun isAndroidDeviceEnabled(): Boolean = licenseConfig?.androidDeviceEnabled ?: false

    fun isDeviceAllowed(): Boolean = licenseConfig?.deviceAllowed ?: false

    fun getAppStoreNum(): Int? = licenseConfig?.appStoreNum

    private companion object {
        const val TAG = "LicenseConfigManager"
    }
}
