package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.HttpExecutor
import java.io.File

abstract class AbsAppletDirProvider(
    val context: Context,
    val finAppletStoreName: String,
    val frameworkVersion: String,
    val appId: String
) {

    /**
     * Order matters: getExistsFileCompat returns the match from the earliest folder, so current
     * layouts must come before compat ones.
     */
    abstract fun getDirsForRead(): List<File>

    abstract fun getDirForWrite(): File

    /**
     * Returns the first existing match across the read folders, or null when none has it; a
     * directory of that name also counts as a match.
     */
    fun getExistsFileCompat(fileName: String): File? {
        getDirsForRead().forEach { file ->
            val targetFile = File(file, fileName)
            if (targetFile.exists()) {
                return targetFile
            }
        }

        return null
    }

    /**
     * Never returns null: a missing file resolves to a path in the write folder, whose folder is
     * created but the file itself is not.
     */
    fun getFileCompat(fileName: String): File {
        return getExistsFileCompat(fileName) ?: File(getDirForWrite(), fileName)
    }

    /**
     * The main process reads the nullable client config, and other processes read the environment
     * config. A non-empty userId wins and is hashed; otherwise productId is used, and "finapplet"
     * when both are null or empty. For example, userId "" with productId "p1" gives "p1".
     */
    fun getUserDir(): String {
        val userId: String?
        val productId: String?
        if (HttpExecutor.isMainProcess(context)) {
            val finAppConfig = FinAppClient.finAppConfig
            userId = finAppConfig?.userId
            productId = finAppConfig?.productIdentification
        } else {
            val finAppConfig = FinAppEnv.finAppConfig
            userId = finAppConfig.userId
            productId = finAppConfig.productIdentification
        }
        return when {
            userId.isNullOrEmpty() -> when {
                productId.isNullOrEmpty() -> "finapplet"
                else -> productId
            }
            else -> HashUtils.hash(userId)
        }
    }

    companion object {
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String
        ): String {
            // The !! holds because with destCanNoExits false every branch returns a non-null path.
            return convertFinFilePath(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId,
                finFilePath,
                false
            )!!
        }

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String,
            destCanNoExits: Boolean = false
        ): String? {
            return convertFinFilePath(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId,
                finFilePath,
                destCanNoExits
            )
        }

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            finAppletStoreName: String,
            frameworkVersion: String,
            appId: String,
            finFilePath: String,
            destCanNoExits: Boolean = false
        ): String? {
            // Lazy, so only the provider for the matched area is constructed.
            val usrDirProvider by lazy {
                AppletUsrDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            val tempDirProvider by lazy {
                AppletTempDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            val storeDirProvider by lazy {
                AppletStoreDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            // Input without the scheme is passed through unchanged, or yields null when
            // destCanNoExits is true.
            if (!finFilePath.startsWith("finfile://")) {
                return if (destCanNoExits) {
                    null
                } else {
                    finFilePath
                }
            }
            // A bare area root maps to the write folder itself, which getDirForWrite creates.
            if (finFilePath == "finfile://usr/" || finFilePath == "finfile://usr") {
                return usrDirProvider.getDirForWrite().absolutePath
            }
            if (finFilePath == "finfile://temp/" || finFilePath == "finfile://temp") {
                return tempDirProvider.getDirForWrite().absolutePath
            }
            if (finFilePath == "finfile://store/" || finFilePath == "finfile://store") {
                return storeDirProvider.getDirForWrite().absolutePath
            }
            // A null here, from an empty remainder or one climbing above the base, skips every
            // branch, so the input is returned as is.
            val relativePath = extractFinFileRelativePath(finFilePath)
            if (!relativePath.isNullOrEmpty()) {
                if (finFilePath.startsWith("finfile://usr/")) {
                    // When destCanNoExits is true, a missing file gives null rather than a new
                    // write path.
                    return if (destCanNoExits) {
                        usrDirProvider.getExistsFileCompat(relativePath)?.absolutePath
                    } else {
                        usrDirProvider.getFileCompat(relativePath).absolutePath
                    }
                } else if (finFilePath.startsWith("finfile://temp/")
                    || relativePath.startsWith("tmp_")
                ) {
                    return if (destCanNoExits) {
                        tempDirProvider.getExistsFileCompat(relativePath)?.absolutePath
                    } else {
                        tempDirProvider.getFileCompat(relativePath).absolutePath
                    }
                } else if (finFilePath.startsWith("finfile://store/")
                    || relativePath.startsWith("store_")
                ) {
                    return if (destCanNoExits) {
                        storeDirProvider.getExistsFileCompat(relativePath)?.absolutePath
                    } else {
                        storeDirProvider.getFileCompat(relativePath).absolutePath
                    }
                }
            }
            return finFilePath
        }

        private fun extractFinFileRelativePath(filePath: String): String? {
            val prefix = listOf(
                "usr/",
                "temp/",
                "store/"
            )
            var relativePath = filePath.substringAfter("finfile://", "")
            // only the first matching prefix is stripped
            for (name in prefix) {
                if (relativePath.startsWith(name)) {
                    relativePath = relativePath.substringAfter(name)
                    break
                }
            }
            return if (relativePath.isEmpty() || leavesBaseDir(relativePath)) {
                null
            } else {
                relativePath
            }
        }

        /**
         * Counts depth segment by segment and ignores empty and "." segments. It returns true once
         * ".." would go above the start: "a/../../b" reaches -1 at the second "..", while "a/../b"
         * never drops below 0.
         */
        private fun leavesBaseDir(relativePath: String): Boolean {
            var depth = 0
            for (segment in relativePath.split('/')) {
                when (segment) {
                    "", "." -> {
                    }
                    ".." -> {
                        depth--
                        if (depth < 0) {
                            return true
                        }
                    }
                    else -> depth++
                }
            }
            return false
        }
    }
}
