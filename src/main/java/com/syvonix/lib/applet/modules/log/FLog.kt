package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.xlog.XLogLevel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The SDK's log. Lines go to the console (FLogImpl, Logcat) and, once logging is enabled by init,
 * to one file a day under `<logPath>/<appId>/`, which the feedback screen zips.
 */
object FLog {

    private const val LOG_DIR = "fin_applet_log"

    private val console: IFLog = FLogImpl()

    @Volatile
    private var config: FLogConfig? = null

    /**
     * Starts the applet's log: its file is written in debug mode, at DEBUG level and above, under
     * the app's files folder.
     */
    @JvmStatic
    fun init(context: Context, appId: String?, finAppConfig: FinAppConfig): Boolean {
        val debug = finAppConfig.isDebugMode
        return init(context, FLogConfig().apply {
            this.appId = appId
            enableLog = debug
            logLevel = if (debug) XLogLevel.LEVEL_DEBUG else XLogLevel.LEVEL_NONE
            logPath = File(context.filesDir, LOG_DIR).path
        })
    }

    @JvmStatic
    fun init(context: Context, fLogConfig: FLogConfig): Boolean {
        config = fLogConfig
        val maxAliveMillis = fLogConfig.logMaxAliveSec * 1000
        if (maxAliveMillis > 0) {
            val now = System.currentTimeMillis()
            getLogFiles(fLogConfig.appId)?.filter { now - it.lastModified() > maxAliveMillis }?.forEach { it.delete() }
        }
        return console.init(context, fLogConfig)
    }

    @JvmStatic
    fun isEnableLog(): Boolean = config?.enableLog == true

    @JvmStatic
    @JvmOverloads
    fun d(tag: String?, msg: String?, t: Throwable? = null) = log(XLogLevel.LEVEL_DEBUG, tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun i(tag: String?, msg: String?, t: Throwable? = null) = log(XLogLevel.LEVEL_INFO, tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String?, msg: String?, t: Throwable? = null) = log(XLogLevel.LEVEL_WARNING, tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, msg: String?, t: Throwable? = null) = log(XLogLevel.LEVEL_ERROR, tag, msg, t)

    /**
     * The applet's log files, oldest first; null when logging has no folder for it.
     */
    @JvmStatic
    fun getLogFiles(appId: String?): List<File>? {
        val dir = logDir(config ?: return null, appId) ?: return null
        return dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }
    }

    /**
     * Zips the applet's log files into [target]; false when there are none or the zip fails.
     */
    @JvmStatic
    fun zipCurrentAppLogFile(appId: String?, target: File): Boolean {
        val files = getLogFiles(appId)
        if (files.isNullOrEmpty()) {
            return false
        }
        return try {
            synchronized(this) {
                ZipOutputStream(FileOutputStream(target)).use { zip ->
                    for (file in files) {
                        zip.putNextEntry(ZipEntry(file.name))
                        FileInputStream(file).use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            }
            true
        } catch (e: Exception) {
            Log.w("FLog", "zip log files failed", e)
            false
        }
    }

    private fun logDir(config: FLogConfig, appId: String?): File? {
        val path = config.logPath ?: return null
        return if (appId.isNullOrEmpty()) null else File(path, appId)
    }

    private fun log(level: XLogLevel, tag: String?, msg: String?, t: Throwable?) {
        val safeTag = tag ?: ""
        val text = if (t == null) msg else (if (msg == null) "" else msg + "\n") + Log.getStackTraceString(t)
        val c = config
        if (c == null || c.enableXLogConsole) {
            when (level) {
                XLogLevel.LEVEL_DEBUG -> console.d(safeTag, text)
                XLogLevel.LEVEL_INFO -> console.i(safeTag, text)
                XLogLevel.LEVEL_WARNING -> console.w(safeTag, text)
                else -> console.e(safeTag, text)
            }
        }
        writeFile(level, safeTag, text)
    }

    /** Writes the line to the applet's log file only (when logging is on), not to the console. */
    @JvmStatic
    fun file(tag: String?, msg: String?) = writeFile(XLogLevel.LEVEL_INFO, tag ?: "", msg)

    private fun writeFile(level: XLogLevel, safeTag: String, text: String?) {
        val c = config
        if (c == null || !c.enableLog || level < c.logLevel || text.isNullOrEmpty()) {
            return
        }
        val dir = logDir(c, c.appId) ?: return
        val now = Date()
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
        val line = "$time ${level.name.removePrefix("LEVEL_")[0]}/$safeTag: $text\n"
        try {
            synchronized(this) {
                dir.mkdirs()
                File(dir, "$day.log").appendText(line)
            }
        } catch (e: Exception) {
            Log.w("FLog", "write log file failed", e)
        }
    }
}

/** Logs the start of a package download. */
fun logDownloadRequest(appId: String?, url: String?) {
    FLog.d("FinAppDownload", "download request appId:$appId url:$url")
}

/** Logs how a package download ended: the file it wrote, or why it failed. */
fun logDownloadResponse(success: Boolean, appId: String?, url: String?, fileName: String?, message: String?) {
    if (success) {
        FLog.d("FinAppDownload", "download success appId:$appId url:$url file:$fileName")
    } else {
        FLog.e("FinAppDownload", "download failed appId:$appId url:$url file:$fileName error:$message")
    }
}

/** Logs a step of getting a local applet's package from the host's offline package factory. */
fun logOfflinePackage(message: String?) {
    FLog.d("OfflinePackage", message)
}
