/*
 * Decides which files under one environment directory count as old archives. Without packages,
 * only files in the applet's own type directory whose path lacks "version/md5/appId.zip" are
 * selected. With packages, ".downloading" files are kept, and in the own-type directory any path
 * not matching a current package's zip is selected. Release and trial directories of other types
 * are kept, and every file in any other directory is selected.
 */
package com.syvonix.lib.applet.download

import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.io.FileFilter

internal class OldArchiveFilter(
    private val envType: String,
    private val packages: List<Package>?,
    private val appletType: String,
    private val version: String,
    private val md5: String,
    private val appId: String
) : FileFilter {

    override fun accept(pathname: File?): Boolean {
        if (pathname == null) {
            return false
        }
        val path = pathname.absolutePath
        if (packages.isNullOrEmpty()) {
            return envType == appletType && !path.contains("$version/$md5/$appId.zip")
        } else {
            if (path.endsWith(".downloading")) {
                return false
            } else if (envType == appletType) {
                return packages.find { path.contains("$version/$md5/${it.name}.zip") } == null
            } else {
                if (envType == FinAppletType.RELEASE.value
                    || envType == FinAppletType.TRIAL.value
                ) {
                    return false
                }
                return true
            }
        }
    }
}
