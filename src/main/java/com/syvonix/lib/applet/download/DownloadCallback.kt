/*
 * Turns the result of a local-interface subpackage download into a FinRequestManager outcome. On
 * success the target file must exist and, unless the expected MD5 is empty, match it; only then is
 * the returned string stored as the package password and the file reported. Every failure is
 * reported with a retry block that calls FinAppDownloader.downloadLocalInterfaceSubpackage again
 * with the captured arguments. These include a missing file (10010), an MD5 mismatch (12019) and a
 * handler error. Progress updates are passed through to the outer callback unchanged.
 */
package com.syvonix.lib.applet.download

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.request.FinRequest
import com.syvonix.lib.applet.request.FinRequestManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil
import java.io.File

class DownloadCallback(
    private val downloader: FinAppDownloader,
    private val file: File,
    private val md5: String,
    private val appId: String,
    private val pack: Package,
    private val finRequest: FinRequest<File>,
    private val finApplet: FinApplet,
    private val appletType: String,
    private val version: String,
    private val appletMd5: String,
    private val url: String,
    private val filename: String,
    private val extraData: Map<String, Any?>?,
    private val callback: FinCallback<File>
) : FinCallback<String> {

    /**
     * data is the handler's string result. It is written into pack.password only after the file
     * checks pass, so a failed check leaves the Package unchanged.
     */
    override fun onSuccess(data: String?) {
        val errorCode: Int
        val errorMsg: String
        if (!file.exists()) {
            errorCode = 10010
            errorMsg = downloader.application.getLocalResString(R.string.fat_file_not_exist)
        } else {
            // md5 is the subpackage's own fileMd5 handed over by FinAppDownloader. An empty value
            // disables the comparison, so any existing file is accepted.
            if (md5.isEmpty() || md5 == FileUtil.getFileMd5(file)) {
                FLog.d(
                    TAG,
                    "downloadLocalInterfaceSubpackage success, ${appId}, ${pack.filename}"
                )
                pack.password = data
                FinRequestManager.onRequestWithoutDuplicateSuccess(
                    finRequest,
                    file
                )
                return
            }
            errorCode = 12019
            errorMsg = downloader.application
                .getLocalResString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed)
                .orDefault()
        }
        FinRequestManager.onRequestWithoutDuplicateFailure(
            errorCode,
            errorMsg,
            finRequest
        ) {
            downloader.downloadLocalInterfaceSubpackage(
                finApplet,
                appId,
                appletType,
                version,
                appletMd5,
                pack,
                url,
                filename,
                extraData,
                it,
                callback
            )
        }
    }

    /**
     * Handler errors keep their own code, and a null message becomes an empty string. The retry
     * block is the same one used for a failed verification.
     */
    override fun onError(errorCode: Int, msg: String?) {
        FLog.e(
            TAG,
            "downloadLocalInterfaceSubpackage error, ${appId}, ${pack.filename},$msg"
        )
        FinRequestManager.onRequestWithoutDuplicateFailure(
            errorCode,
            msg.orEmpty(),
            finRequest
        ) {
            downloader.downloadLocalInterfaceSubpackage(
                finApplet,
                appId,
                appletType,
                version,
                appletMd5,
                pack,
                url,
                filename,
                extraData,
                it,
                callback
            )
        }
    }

    override fun onProgress(status: Int, info: String?) {
        callback?.onProgress(status, info)
    }

    companion object {
        private const val TAG = "FinAppDownloader"
    }
}
