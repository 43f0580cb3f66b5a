package com.syvonix.lib.applet.modules.offline_package

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The host app's source of a local applet's sub-packages: a subclass named by
 * FinAppConfig.offlinePackageFactoryClass (made with its no-argument constructor) hands over the
 * package file that the SDK would otherwise download. The SDK checks the file, may ask again after
 * an error (see retryIfError) and unpacks it.
 */
abstract class AbsOfflinePackageFactory {

    /** How a handed-over package file was judged; a failed one carries the error to report. */
    class CheckResult(private val failed: Boolean, private val errorCode: Int, private val errorMsg: String?) {
        fun isFailed(): Boolean = failed

        fun getErrorCode(): Int = errorCode

        fun getErrorMsg(): String? = errorMsg
    }

    private val retryCounts = ConcurrentHashMap<String, Int>()

    /** Hands the package's file (a zip as the store serves it) to the callback, or an error. */
    abstract fun getPackageFile(activity: Activity, finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>)

    /** Whether the SDK asks again after a missing, refused or failed file (at most three times a package). */
    open fun retryIfError(): Boolean = false

    /**
     * A file is refused when the package names an MD5 that the file's bytes don't have (12019, with
     * the SDK's own message).
     */
    open fun verifyPackageFile(pack: Package, file: File): CheckResult {
        val md5 = pack.fileMd5
        if (md5.isNullOrEmpty() || md5.equals(FileUtil.getFileMd5(file), ignoreCase = true)) {
            return CheckResult(false, 0, null)
        }
        return CheckResult(true, 12019, null)
    }

    fun getPackageRetryCount(pack: Package): Int = retryCounts[key(pack)] ?: 0

    fun recordPackageRetryCount(pack: Package) {
        retryCounts[key(pack)] = getPackageRetryCount(pack) + 1
    }

    fun removePackageRetryCount(pack: Package) {
        retryCounts.remove(key(pack))
    }

    private fun key(pack: Package): String = pack.name ?: pack.filename.orEmpty()

    companion object {
        private const val TAG = "OfflinePackageFactory"

        /** The host's factory of that class name, or null when it can't be made (not found, not a factory). */
        fun create(className: String): AbsOfflinePackageFactory? {
            return try {
                Class.forName(className).getDeclaredConstructor().newInstance() as? AbsOfflinePackageFactory
            } catch (e: Exception) {
                FLog.e(TAG, "create $className failed", e)
                null
            }
        }
    }
}
