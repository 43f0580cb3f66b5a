/*
 * Serves the temp area. Writes go to temp/<user dir> under the current applet root. Reads search
 * three folders in order: that path, the same path under the compat root, and finally the compat
 * temp folder with no user subfolder.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

class AppletTempDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(
    context, finAppletStoreName, frameworkVersion, appId
) {

    companion object {

        private const val DIR_NAME = "temp"

        /**
         * Factory that copies the three identifiers from an AppConfig.
         */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletTempDirProvider {
            return AppletTempDirProvider(
                context, appConfig.finAppletStoreName, appConfig.frameworkVersion, appConfig.appId
            )
        }

    }

    /**
     * Runs on every fallback lookup, so getUserDir and the exists/mkdirs check repeat each time.
     */
    override fun getDirForWrite(): File {
        val rootDir = StorageUtil.getFinAppletRootDir(context, finAppletStoreName, appId)
        val dirForUser = File(File(rootDir, DIR_NAME), getUserDir())
        if (!dirForUser.exists()) {
            dirForUser.mkdirs()
        }
        return dirForUser
    }

    override fun getDirsForRead(): List<File> {
        val result = ArrayList<File>()
        //current version dir
        val currentRootDir = StorageUtil.getFinAppletRootDir(context, finAppletStoreName, appId)
        result.add(File(File(currentRootDir, DIR_NAME), getUserDir()))
        //compat history path
        val compatRootDir =
            StorageUtil.getFinAppletCompatDir(context, finAppletStoreName, frameworkVersion, appId)
        result.add(File(File(compatRootDir, DIR_NAME), getUserDir()))
        // Last fallback, reached only when both per-user folders miss; this folder is not split by
        // user, so the result does not depend on getUserDir.
        result.add(File(compatRootDir, DIR_NAME))
        return result
    }
}
