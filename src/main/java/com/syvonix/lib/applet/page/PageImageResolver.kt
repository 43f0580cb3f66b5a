/*
 * Answers a page's request to read an image as Base64. The src taken from the JSON argument picks
 * the source: network URLs are fetched asynchronously through the image loader, finfile URLs are
 * mapped to a local path, and anything else is taken relative to the mini app's source directory
 * and must resolve inside it. Every path ends in one ImageResultSender reply, carrying data only
 * on success.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.modules.ext.encodeFileToBase64
import com.syvonix.lib.applet.modules.ext.fileExtension
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.PackageFiles
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class PageImageResolver(private val appConfig: AppConfig, internal val pageCore: PageCore) {

    private val context: Context by lazy { pageCore.getContext() }

    /**
     * 读取图片并以base64形式回调
     *
     * @param callbackId 调用的方法的id
     * @param data 调用参数（包含src）
     */
    fun loadImage(callbackId: String?, data: String?) {
        val sender = ImageResultSender(this, callbackId)
        // Null or blank input gets a reply with no src.
        if (data.isNullOrBlank()) {
            sender.sendResult()
            return
        }
        try {
            val json = JSONObject(data)
            // optString yields an empty string when src is missing, so the reply then carries an
            // empty src.
            val src = json.optString("src")
            if (src.isNullOrBlank()) {
                sender.sendResult(src)
                return
            }
            // 拿到图片扩展名
            val fileExtension = src.fileExtension()

            // 如果包含协议头就是服务器传来的图片
            if (URLUtil.isNetworkUrl(src)) {
                ImageLoader.get(context).load(src, FileLoadCallback(sender, src, fileExtension))
            }
            // 如果协议头是finfile就是本地动态代码管理的文件
            else if (src.startsWith("finfile://")) {
                // 拼接端上文件路径
                val filePath = AbsAppletDirProvider.convertFinFilePath(context, appConfig, src)
                // 拿到文件本身
                val file = File(filePath)
                // 交给jsbridge发送信息
                sender.invoke(src, fileExtension, file.encodeFileToBase64())
            }
            // 否则就是相对路径，拼接之后可获取到本地文件地址
            else {
                // 拼接小程序源码目录下的文件路径
                val sourceDir = "${appConfig.getMiniAppSourcePath(context)}"
                val filePath = "${sourceDir}${"/" + src}"
                val file = File("$filePath")
                // Rejects paths that escape the directory, such as src ../x.png, which resolves to
                // the source directory's parent.
                if (!isInsideDir(File(sourceDir), file)) {
                    sender.sendResult(src, fileExtension)
                    return
                }

                if (AppletCache.isCacheEnabled(appConfig.appId)) {
                    PackageFiles.copyFile(pageCore.host, src)
                }
                // 交给jsbridge发送信息
                sender.invoke(src, fileExtension, file.encodeFileToBase64())
            }
        } catch (e: JSONException) {
            // Malformed JSON gets the same empty reply as missing input.
            e.printStackTrace()
            sender.sendResult()
        }
    }

    private fun isInsideDir(baseDir: File, file: File): Boolean {
        return try {
            val basePath = baseDir.canonicalPath
            val targetPath = file.canonicalPath
            // Allows the directory itself or anything below it; appending the separator stops
            // /a/src from matching /a/srcX/f, and trimming it first keeps a root base from
            // doubling it.
            targetPath == basePath ||
                targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
        } catch (e: IOException) {
            // A path that cannot be canonicalized counts as outside.
            false
        }
    }
}
