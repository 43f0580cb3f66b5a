package com.syvonix.lib.applet.main

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.SdkCoreHolder

/**
 * Opens the encrypted start information of an applet (what a store's QR code or link carries): the
 * SDK core decodes it (SM first, then the plain key decoder) into the JSON of StartAppletDecryptInfo.
 * A QR code is a link of one of the configured stores whose last path segment is that information.
 */
class FinAppletInfoDecryptor(private val finAppConfig: FinAppConfig) {

    companion object {
        private const val TAG = "FinAppletInfoDecryptor"
    }

    /** The decrypted information, or the error code (null: unknown) and message of the failure. */
    class Result private constructor(
        val info: StartAppletDecryptInfo?,
        val errorCode: Int?,
        val errorRes: Int?
    ) {
        val isSuccess: Boolean get() = info != null

        companion object {
            fun success(info: StartAppletDecryptInfo) = Result(info, null, null)
            fun failure(errorCode: Int?, errorRes: Int) = Result(null, errorCode, errorRes)
        }
    }

    /** Told what a QR code holds: the store it belongs to and its encrypted start information. */
    interface QrCodeCallback {
        fun onDecrypted(finStoreConfig: FinStoreConfig, encryptedInfo: String)

        fun onError(errorCode: Int, errorRes: Int)
    }

    fun decrypt(encryptedInfo: String?): Result {
        if (encryptedInfo.isNullOrBlank()) {
            return Result.failure(null, R.string.fin_applet_error_code_applet_info_decrypt_failed)
        }
        val core = SdkCoreHolder.instance
        val json = core.decodeKeyBySM(encryptedInfo)?.takeIf { it.isNotBlank() } ?: core.decodeKey(encryptedInfo)
        if (json.isNullOrBlank()) {
            FLog.e(TAG, "applet info could not be decoded")
            return Result.failure(null, R.string.fin_applet_error_code_applet_info_decrypt_failed)
        }
        val info = try {
            gSon.fromJson(json, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            null
        } ?: return Result.failure(null, R.string.fin_applet_error_code_applet_info_decrypt_failed)
        return Result.success(info)
    }

    /**
     * The store is the configured one whose apiServer the QR code starts with (configs, else the
     * SDK's own); a code of no configured store fails with 11002, one with no information with the
     * decrypt failure.
     */
    fun decryptQrCode(context: Context, qrCode: String, configs: List<FinStoreConfig>?, callback: QrCodeCallback) {
        val stores = configs ?: finAppConfig.finStoreConfigs.orEmpty()
        val store = stores.firstOrNull { it.apiServer.isNotBlank() && qrCode.startsWith(it.apiServer) }
        if (store == null) {
            FLog.e(TAG, "QR code of no configured store: $qrCode")
            callback.onError(11002, R.string.fin_applet_applet_api_server_mismatched_message)
            return
        }
        val encryptedInfo = qrCode.substringBefore('?').trimEnd('/').substringAfterLast('/')
        if (encryptedInfo.isBlank() || qrCode.trimEnd('/') == store.apiServer.trimEnd('/')) {
            callback.onError(9000, R.string.fin_applet_error_code_applet_info_decrypt_failed)
            return
        }
        callback.onDecrypted(store, encryptedInfo)
    }
}
