/*
 * Accepts a name only when it exactly equals one of the FinAppletType values; the directory
 * argument is ignored.
 */
package com.syvonix.lib.applet.download

import com.syvonix.lib.applet.modules.store.FinAppletType
import java.io.File
import java.io.FilenameFilter

internal object ArchiveNameFilter : FilenameFilter {

    override fun accept(dir: File?, name: String): Boolean {
        return FinAppletType.values().find { name == it.value } != null
    }
}
