package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import java.io.File

/** The files of an applet that is loaded as a stream package, by their path inside the package. */
object StreamLoadUtil {

    /**
     * The file at a package path in the applet's source folder; when it isn't there yet it is
     * copied out of the applet's stream packages first (as PackageFiles reads them).
     */
    @JvmStatic
    fun getStreamFile(host: Host, path: String): File {
        val file = host.appConfig.getMiniAppSourcePendingFile(host.activity, path)
        if (!file.exists()) {
            PackageFiles.copyFile(host, path)
        }
        return file
    }
}
