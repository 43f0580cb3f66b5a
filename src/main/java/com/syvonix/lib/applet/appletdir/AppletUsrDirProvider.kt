package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

class AppletUsrDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(
    context, finAppletStoreName, frameworkVersion, appId
) {

    companion object {

        private const val DIR_NAME = "userdata"

        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletUsrDirProvider {
            return AppletUsrDirProvider(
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

    /**
     * The current root precedes the compat root, so a file present in both resolves to the current
     * copy.
     */
    override fun getDirsForRead(): List<File> {
        val result = ArrayList<File>()
        //current version dir
        val currentRootDir = StorageUtil.getFinAppletRootDir(context, finAppletStoreName, appId)
        result.add(File(currentRootDir, "$DIR_NAME/${getUserDir()}"))
        //compat history path
        val compatRootDir =
            StorageUtil.getFinAppletCompatDir(context, finAppletStoreName, frameworkVersion, appId)
        result.add(File(compatRootDir, "$DIR_NAME/${getUserDir()}"))
        return result
    }

}
