/*
 * Downloads a zip of the J2V8 native library built for the device's CPU architecture and unpacks
 * it into the app's J2V8 unzip directory. download picks the archive for the current ABI and
 * enqueues an asynchronous OkHttp request. Its callback streams the response body into a temporary
 * "j2v8Downloading" file in the J2V8 directory. Only when that write finishes without throwing and
 * the HTTP status is successful does it call install. install renames the file to
 * "j2v8Downloaded", replacing any earlier copy, and extracts it with ZipUtils, whose result is
 * only logged.
 */
package com.syvonix.lib.applet.service.j2v8.download

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.ImageUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.Okio
import util.ApiParamCheck
import java.io.File
import java.io.IOException

class J2V8Downloader(private val context: Context) {

    companion object {
        private const val TAG = "J2V8Downloader"
    }

    /**
     * Maps the ABI from ImageUtils.getCPUArch to one of four archives; any other value, for
     * example "mips", falls back to the arm64-v8a archive.
     */
    private fun getDownloadUrl(): String {
        return when (ImageUtils.getCPUArch()) {
            "arm64-v8a" -> {
                "https://www-cdn.sdk-vendor.example/sdk/j2v8/arm64-v8a.zip";
            }
            "x86_64" -> {
                "https://www-cdn.sdk-vendor.example/sdk/j2v8/x86_64.zip";
            }
            "x86" -> {
                "https://www-cdn.sdk-vendor.example/sdk/j2v8/x86.zip";
            }
            "armeabi-v7a" -> {
                "https://www-cdn.sdk-vendor.example/sdk/j2v8/armeabi-v7a.zip";
            }
            else -> {
                "https://www-cdn.sdk-vendor.example/sdk/j2v8/arm64-v8a.zip";
            }
        }
    }

    /**
     * Returns at once: the body is saved on OkHttp's callback thread, so install also runs there,
     * and a failed request is only logged, with no retry and no result for the caller.
     */
    fun download() {
        val url = getDownloadUrl()

        val request = Request.Builder().url(url).build()
        FinHttpManager.instance.getOkhttpClient().newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "J2V8 download failed")
                }

                override fun onResponse(call: Call, response: Response) {
                    var isSuccess = false
                    // The directory is created first because opening a file sink inside a missing
                    // directory would throw.
                    val dir = StorageUtil.getJ2V8Dir(context)
                    val file = File(dir)
                    if (!file.exists()) {
                        file.mkdirs()
                    }

                    val downloadingFile = File(dir, "j2v8Downloading")
                    var sink: BufferedSink? = null
                    try {
                        // A partial file left by an earlier attempt is removed before the new
                        // download is written.
                        if (downloadingFile.exists()) {
                            downloadingFile.delete()
                        }
                        sink = Okio.buffer(Okio.sink(downloadingFile))
                        val body = response.body()
                        if (body != null) {
                            sink.writeAll(body.source())
                        }
                        // Closing here flushes the buffered bytes to disk before success is
                        // recorded; the close in finally covers the paths that throw.
                        sink.close()
                        // Success follows the HTTP status, so an error page such as a 404 body is
                        // still written to disk but is never installed.
                        isSuccess = response.isSuccessful
                    } catch (e: Throwable) {
                        FLog.e(TAG, "save j2v8 failed", e)
                    } finally {
                        sink?.close()
                        response.close()
                    }

                    if (isSuccess) {
                        install(downloadingFile)
                    }
                }
            })
    }

    /**
     * Also callable directly with a file that is already on disk; it moves that file to the fixed
     * "j2v8Downloaded" name and unzips it into the unzip directory, creating that directory if
     * needed.
     */
    fun install(downloadingFile: File) {
        val path = ApiParamCheck.concat(StorageUtil.getJ2V8Dir(context), "j2v8Downloaded")
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
        downloadingFile.renameTo(file)
        val dir = StorageUtil.getJ2V8UnzipDir(context)
        val filefile = File(dir)
        if (!filefile.exists()) {
            filefile.mkdirs()
        }
        ZipUtils.unzip(file.path, dir, null, callback = J2V8UnzipCallback())
    }

    /**
     * Only logs the outcome; no state records whether the library was extracted.
     */
    private class J2V8UnzipCallback : UnzipCallback {

        override fun onFailure(msg: String?) {
            FLog.d(TAG, "j2v8 unzip failure")
        }

        override fun onSuccess() {
            FLog.d(TAG, "j2v8 unzip success")
        }
    }
}
