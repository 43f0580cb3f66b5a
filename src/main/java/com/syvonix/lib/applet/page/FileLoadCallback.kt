/*
 * Bridges the image loader's result to the image sender: a loaded file is Base64-encoded and sent
 * with its src and extension, while a failure sends src and extension without data.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.modules.ext.encodeFileToBase64
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import java.io.File

/**
 * 文件读取回调类
 *
 * @param sender 结果发送者
 * @param src 调用的方法所传过来的图片src地址
 * @param fileExt 文件拓展名
 */
internal class FileLoadCallback(private val sender: ImageResultSender, private val src: String?, private val fileExt: String?) : FileCallback {
    override fun onLoadSuccess(imageFile: File) {
        sender.invoke(src, fileExt, imageFile.encodeFileToBase64())
    }

    override fun onLoadFailure() {
        sender.sendResult(src, fileExt)
    }
}
