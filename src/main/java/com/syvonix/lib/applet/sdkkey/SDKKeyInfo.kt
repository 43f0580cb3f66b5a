/*
 * Turns an SDK key string into an SDKKeyInfo by decoding it and splitting the result on '&' into
 * positional fields. parse is the entry point: it is synchronized on the companion and memoizes
 * results in a map held through a SoftReference. It calls decodeSdkKey only on a miss.
 * decodeSdkKey tries decodeKeyBySM first and switches to decodeKey when that output is blank or
 * lacks the expected shape. Instances compare and hash by all six fields.
 */
package com.syvonix.lib.applet.sdkkey

import android.util.Log
import com.syvonix.lib.applet.utils.SdkCoreHolder
import java.lang.ref.SoftReference

class SDKKeyInfo(
    private val version: Int?,
    private val bundleID: String?,
    val apm: Boolean?,
    private val offline: Boolean?,
    private val licenseConfig: Int?,
    private val apiOverride: Boolean?
) {

    fun getOffline(): Boolean? {
        return offline
    }

    fun getBundleId(): String? {
        return bundleID
    }

    /**
     * True only for licenseConfig 1 or 2; null or any other number is not valid.
     */
    fun isLicenseConfigValid(): Boolean {
        return licenseConfig == 1 || licenseConfig == 2
    }

    fun isLicenseConfigTwo(): Boolean {
        return licenseConfig == 2
    }

    companion object {
        private const val TAG = "SDKKeyInfo"

        /**
         * Matches text that begins with digits followed by at least three '&' separators, e.g.
         * "3&a&b&c"; it judges only the first decoder's output.
         */
        private val sdkKeyRegex: Regex by lazy { """^\d+&.*&.*&.*""".toRegex() }

        /**
         * The map can be reclaimed under memory pressure, after which parse starts a fresh empty
         * one.
         */
        private var decodedMapSoftReference: SoftReference<HashMap<String, SDKKeyInfo?>>? = null

        @Synchronized
        fun parse(sdkKey: String?): SDKKeyInfo? {
            if (sdkKey.isNullOrBlank()) {
                return null
            }
            var decodedMap: HashMap<String, SDKKeyInfo?>? = null
            if (decodedMapSoftReference != null) {
                decodedMap = decodedMapSoftReference!!.get()
            }
            var decodedInfo: SDKKeyInfo?
            if (decodedMap != null) {
                decodedInfo = decodedMap[sdkKey]
            } else {
                decodedMap = HashMap()
                decodedMapSoftReference = SoftReference(decodedMap)
                decodedInfo = null
            }
            // A stored null looks like a miss, so keys that fail to decode are decoded again on
            // every call.
            if (decodedInfo == null) {
                decodedInfo = decodeSdkKey(sdkKey)
                decodedMap[sdkKey] = decodedInfo
            }
            return decodedInfo
        }

        private fun decodeSdkKey(sdkKey: String): SDKKeyInfo? {
            // Try the SM decoding first and fall back to the default decoding
            val sdkCoreManager = SdkCoreHolder.instance
            var decodedKey: String? = sdkCoreManager.decodeKeyBySM(sdkKey)
            // The fallback result is not checked against sdkKeyRegex, only for blankness.
            if (decodedKey.isNullOrBlank() || !sdkKeyRegex.matches(decodedKey)) {
                decodedKey = sdkCoreManager.decodeKey(sdkKey)
            }
            if (decodedKey.isNullOrBlank()) {
                Log.w(TAG, "decode sdkKey:$sdkKey decoded info is null!")
                return null
            }
            val list = decodedKey.split("&")
            if (list.isNullOrEmpty()) {
                Log.w(TAG, "decode sdkKey:$sdkKey result list is null!")
                return null
            }
            val size = list.size
            // Version and bundle id are required; later fields stay null when the key is shorter.
            if (size < 2) {
                Log.e(TAG, "decode sdkKey:$sdkKey sdkKey is invalid!")
                return null
            }
            try {
                val version = list[0].toInt()
                val bundleID = list[1]
                var apm: Boolean? = null
                // apm is true only for "2", offline and apiOverride only for "1"; e.g.
                // "7&com.x&2&0" gives version 7, apm true, offline false, licenseConfig null.
                if (size > 2) {
                    apm = list[2] == "2"
                }
                var offline: Boolean? = null
                if (size > 3) {
                    offline = list[3] == "1"
                }
                var licenseConfig: Int? = null
                if (size > 4) {
                    licenseConfig = list[4].toInt()
                }
                var apiOverride: Boolean? = null
                if (size > 5) {
                    apiOverride = list[5] == "1"
                }
                val info =
                    SDKKeyInfo(version, bundleID, apm, offline, licenseConfig, apiOverride)
                Log.d(TAG, "decode sdkKey:$sdkKey info:$info")
                return info
            } catch (e: NumberFormatException) {
                Log.e(TAG, "decode sdkKey:$sdkKey error", e)
            }
            return null
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SDKKeyInfo) return false

        if (version != other.version) return false
        if (bundleID != other.bundleID) return false
        if (apm != other.apm) return false
        if (offline != other.offline) return false
        if (licenseConfig != other.licenseConfig) return false
        if (apiOverride != other.apiOverride) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version ?: 0
        result = 31 * result + (bundleID?.hashCode() ?: 0)
        result = 31 * result + (apm?.hashCode() ?: 0)
        result = 31 * result + (offline?.hashCode() ?: 0)
        result = 31 * result + (licenseConfig?.hashCode() ?: 0)
        result = 31 * result + (apiOverride?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SDKKeyInfo(version=$version, bundleID=$bundleID, apm=$apm, offline=$offline, getLicenseConfig=$licenseConfig, apiOverride=$apiOverride)"
    }

}
