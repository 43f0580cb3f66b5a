/*
 * Exposes two synchronous game APIs through a fixed map. loadFontSync resolves a requested path to
 * a file, confirms the file lies inside the applet's source directory, registers it with the
 * GameManager and returns the font family. getTextLineHeight is served by TextLineHeightHandler.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.interfaces.api.ApiHandlerAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.utils.PackageFiles
import org.json.JSONObject
import java.io.File

internal class FontApiModule(private val host: Host) :
    BaseGameModule(host.activity as FinAppHomeActivity) {

    private val actions = mapOf<String, ApiHandler>(
        "loadFontSync" to createLoadFontHandler(),
        "getTextLineHeight" to createTextLineHeightHandler()
    )

    private fun createTextLineHeightHandler(): TextLineHeightHandler {
        return TextLineHeightHandler()
    }

    private fun createLoadFontHandler(): ApiHandlerAdapter {
        return object : ApiHandlerAdapter() {
            override fun handleSync(
                event: String,
                data: JSONObject
            ): String {
                val path = data.optString("path") ?: return apiFailString(event, "path not found")
                var file = host.appConfig.getMiniAppSourcePendingFile(activity, path)
                var baseDir = host.appConfig.getMiniAppSourcePendingFile(activity, "")
                // When the applet is cached, both the file and its base directory come from the
                // package files, so the containment check compares paths from the same root.
                if (AppletCache.contains(host.appId)) {
                    file = PackageFiles.getSourceFile(host, path)
                    baseDir = PackageFiles.getSourceFile(host, "")
                }
                // A missing file, a directory, or a path outside the base all give the same
                // failure.
                return if (file.isFile && isInside(file, baseDir)) {
                    val fontFamily = gameManager.loadFont(file)
                    apiOk(event).put("data", fontFamily).toString()
                } else {
                    apiFailString(event, "Font file not exists")
                }
            }
        }
    }

    override fun apiHandlers(): Map<String, ApiHandler> {
        return actions
    }

    /**
     * Compares canonical paths, so '..' segments and symlinks are resolved first. For example,
     * base /a/pkg with path ../x.ttf becomes /a/x.ttf and fails, and the separator appended to the
     * base keeps /a/pkg2/f.ttf from matching /a/pkg.
     */
    private fun isInside(file: File, base: File): Boolean {
        val basePath = base.canonicalPath.trimEnd(File.separatorChar)
        val filePath = file.canonicalPath
        return filePath == basePath || filePath.startsWith(basePath + File.separator)
    }

    companion object
}
