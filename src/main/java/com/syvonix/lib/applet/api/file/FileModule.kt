package com.syvonix.lib.applet.api.file

import android.system.Os
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmptyOrNull
import com.syvonix.lib.applet.ssl.FinSSLSocketUtil
import com.syvonix.lib.applet.utils.PackageFiles
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import kotlin.random.Random

class FileModule(private val host: Host) {

    /**
     * Keeps one open file: the flag it was opened with, the resolved local path and the virtual
     * path. The RandomAccessFile is opened when the handle is constructed, so that constructor can
     * throw if the path cannot be opened.
     */
    inner class FileHandle(
        val flag: String,
        val localPath: String,
        val finFilePath: String) {
        /**
         * A directory gets no RandomAccessFile, so every later use goes through a null-safe call.
         * Mode "rw" creates a missing file, which is how "w" and "wx" opens end up with a file
         * even though doOpen does not create one for them; only "r" opens read-only.
         */
        val file = when {
            File(localPath).isDirectory -> null
            else -> when (flag) {
                "a", "w", "a+", "as", "ax", "r+", "w+", "wx", "as+", "ax+", "wx+" -> RandomAccessFile(localPath, "rw")
                else -> RandomAccessFile(localPath, "r")
            }
        }
    }

    companion object {
        fun isUsrPath(path: String): Boolean {
            return path == "finfile://usr" || path.startsWith("finfile://usr/")
        }

        fun isTempPath(path: String): Boolean {
            return path == "finfile://temp" || path.startsWith("finfile://temp/") || path.startsWith("finfile://tmp_")
        }

        fun isStorePath(path: String): Boolean {
            return path == "finfile://store" || path.startsWith("finfile://store/") || path.startsWith("finfile://store_")
        }
    }

    /**
     * Maps the fd strings handed to callers to their handles; only doClose removes entries.
     */
    private val fileHandles = HashMap<String, FileHandle>()

    @Suppress("DuplicatedCode")
    private fun doOpen(event: String, param: JSONObject): Pair<Boolean, JSONObject> {

        // optString yields an empty string when filePath is absent, and that matches no root, so
        // the call fails at the next check.
        val finFileUrl = param.optString("filePath")
        val flag = param.optString("flag", "r")

        // Opening accepts all three roots, but doRead, doWrite, doTruncate and doFtruncate accept
        // only usr paths, so temp and store files can be opened and fstat'ed but not read or
        // written here.
        if (!isUsrPath(finFileUrl) && !isTempPath(finFileUrl) && !isStorePath(finFileUrl)) {
            return Pair(false, apiFail(event, "no such file or directory, open $finFileUrl"))
        } else if (!isValidFlag(flag)) {
            return Pair(false, apiFail(event, "invalid flag \"$flag\""))
        }

        // An empty result from the host's path mapping is treated as a path that cannot be
        // resolved.
        val localFile = resolveLocalPath(finFileUrl)
        if (localFile.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $finFileUrl"))
        }
        val file = File(localFile)

        // Only the parent directory has to exist; open never creates directories.
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $finFileUrl"))
        }

        when (flag) {
            "w", "w+" -> {
                // An existing file is cut to zero bytes so writes start from empty; a missing file
                // is left for the "rw" open in FileHandle to create.
                if (file.exists()) {
                    try {
                        file.writeBytes(ByteArray(0))
                    } catch (e: IOException) {
                        return Pair(false, apiFail(event, "illegal operation, open \"$finFileUrl\""))
                    }
                }
            }
            "a", "a+", "as", "as+" -> {
                // Append flags create the file up front so a read-write open finds it.
                if (!file.exists()) {
                    file.createNewFile()
                }
            }
            "r", "r+" -> {
                // Read flags need an existing file: "r" would throw on open, and "r+" would
                // otherwise create the file silently through "rw".
                if (!file.exists()) {
                    return Pair(false, apiFail(event, "no such file or directory " + "\"" + finFileUrl + "\""))
                }
            }
            "wx", "ax", "wx+", "ax+" -> {
                // Exclusive flags refuse an existing file; a missing one is then created by
                // FileHandle's "rw" open.
                if (file.exists()) {
                    return Pair(false, apiFail(event, "file already exists, open " + "\"" + finFileUrl + "\""))
                }
            }
        }

        // Draws new ids until one is unused, so two live handles never share an fd.
        var fd = generateFd()
        while (fileHandles.containsKey(fd)) {
            fd = generateFd()
        }

        val fileHandle = FileHandle(flag, localFile, finFileUrl)
        fileHandles[fd] = fileHandle
        val result = apiOk(event)
        // The id is returned under "fd"; openSync moves it to "data".
        result.put("fd", fd)
        return Pair(true, result)
    }

    @Suppress("DuplicatedCode")
    private fun doStat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val finPath = param.optString("path")
        // recursive is read as a string, so a JSON boolean false arrives as "false" and a JSON
        // null as "null".
        val recursive = param.optString("recursive", "")
        // "false", "null" and an absent value mean non-recursive. Any other non-empty string, such
        // as "true" or "1", turns recursion on.
        val isRecursive = run {
            if (recursive == "false" || recursive == "null") {
                return@run false
            }
            return@run recursive.isNotEmpty()
        }

        // Package files win: the local file system is checked only when statPackage returns null.
        val jsonFromPackage = statPackage(event, finPath, isRecursive)
        if (jsonFromPackage != null) {
            return Pair(true, jsonFromPackage)
        }

        val localPath = resolveLocalPath(finPath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $finPath"))
        }

        val file = File(localPath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $finPath"))
        }
        val result = apiOk(event)
        // A recursive stat of a directory gives an array that starts with "/" for the directory
        // itself, followed by one entry per non-directory found below it. Subdirectories get no
        // entry of their own.
        if (isRecursive && file.isDirectory) {
            val jsonArray = JSONArray()
            val statObjRoot = JSONObject()
            statObjRoot.put("path", "/")
            val statRoot = statObject(localPath)
            statObjRoot.put("stats", statRoot)
            jsonArray.put(statObjRoot)
            val subArray = listStats(file, localPath)
            for (i in 0 until subArray.length()) {
                jsonArray.put(subArray[i])
            }
            result.putOpt("stats", jsonArray)
        } else {
            // A non-recursive stat, or any stat of a plain file, puts a single object under
            // "stats" instead of an array, so callers must handle both shapes.
            val json = statObject(localPath)
            result.putOpt("stats", json)
        }
        return Pair(true, result)
    }

    @Suppress("DuplicatedCode")
    private fun doWrite(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val data = param.optString("data")
        // optLong gives 0 for absent fields, so a missing offset, length or position passes the
        // range checks below.
        val offset = param.optLong("offset")
        val length = param.optLong("length")
        val encoding = param.optString("encoding")
        val position = param.optLong("position")

        val handle = fileHandles[fd] ?: return Pair(false, apiFail(event, "bad file descriptor"))
        if (offset < 0) {
            return Pair(false, apiFail(event, "The value of \"offset\" is out of range."))
        }
        if (length < 0) {
            return Pair(false, apiFail(event, "The value of \"length\" is out of range."))
        }
        if (position < 0) {
            return Pair(false, apiFail(event, "The value of \"position\" is out of range."))
        }
        val finPath = handle.finFilePath

        // Only usr paths are writable, even if the handle was opened on temp or store.
        if (!isUsrPath(finPath)) {
          return Pair(false, apiFail(event, "permission denied"))
        }

        val localPath = resolveLocalPath(finPath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, write $finPath"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, write \"$finPath\""))
        }

        var data0 = ByteArray(0)
        // base64 and hex decode the whole payload and ignore offset and length. Text encodings
        // likewise use the whole string. Only "binary" slices the decoded bytes.
        when (encoding) {
            "base64" -> {
                data0 = try { Base64.decode(data, Base64.NO_WRAP) } catch (e: Exception) { return Pair(false, apiFail(event)) }
            }
            "hex" -> {
                data0 = try { FinSSLSocketUtil.hexToBytes(data) } catch (e: Exception) { return Pair(false, apiFail(event)) }
            }
            "binary" -> {
                val dataI = try { Base64.decode(data, Base64.NO_WRAP) } catch (e: Exception) { return Pair(false, apiFail(event)) }
                // For example, with 10 decoded bytes, offset 2 and length 5 write bytes 2 to 6.
                // Offset 2 with length 0 writes bytes 2 to 9. Offset 10 fails here, and offset 8
                // with length 5 fails the length check.
                if (dataI.size <= offset) {
                    return Pair(false, apiFail(event, "the value of \"offset\" is out of range"))
                } else {
                    data0 = if (length > 0) {
                        if ((dataI.size - offset) < length) {
                            return Pair(false, apiFail(event, "the value of \"length\" is out of range"))
                        }
                        dataI.drop(offset.toInt()).take(length.toInt()).toByteArray()
                    } else {
                        dataI.drop(offset.toInt()).toByteArray()
                    }
                }
            }
            else -> {
                // A missing encoding arrives as an empty string, which charsetOf rejects, so text
                // writes must name an encoding.
                val charset = charsetOf(encoding) ?: return Pair(false, apiFail(event, "invalid coding $encoding"))
                data0 = data.toByteArray(charset)
            }
        }
        // This check runs after decoding, so a bad payload on an "r" handle reports the decode
        // failure instead.
        if (handle.flag == "r") {
            return Pair(false, apiFail(event, "operation not permitted, write"))
        }

        try {
            val handleFile = handle.file
            // Append modes always write at the current end of the file
            if (handle.flag.startsWith("a")) {
                handleFile?.seek(file.length())
            } else {
                // Without a position, the write continues at the file pointer left by earlier
                // reads and writes on this handle.
                if (param.has("position")) {
                    handleFile?.seek(position)
                }
            }
            handleFile?.write(data0)
            val result = apiOk(event)
            result.putOpt("bytesWritten", data0.size)
            return Pair(true, result)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(false, apiFail(event))
    }

    @Suppress("DuplicatedCode")
    private fun doRead(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        // The caller's buffer size; the whole buffer is base64-encoded into the reply, including
        // bytes the read did not fill, which stay zero.
        val arrayBufferLength = param.optInt("arrayBufferLength")
        val offset = param.optInt("offset")
        val length = param.optInt("length")
        val position = param.optLong("position")

        val handle = fileHandles[fd] ?: return Pair(false, apiFail(event, "bad file descriptor"))
        if (offset < 0) {
            return Pair(false, apiFail(event, "The value of \"offset\" is out of range."))
        }
        if (length < 0) {
            return Pair(false, apiFail(event, "The value of \"length\" is out of range."))
        }
        if (position < 0) {
            return Pair(false, apiFail(event, "The value of \"position\" is out of range."))
        }

        val finPath = handle.finFilePath

        if (!isUsrPath(finPath)) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val localPath = resolveLocalPath(finPath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, read $finPath"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, read \"$finPath\""))
        }
        // Flags that allow reading are "r", the plus forms and "as+"; "w", "a", "as", "ax" and
        // "wx" handles are write-only here.
        when (handle.flag) {
            "r", "r+", "w+", "a+", "as+", "ax+", "wx+" -> {}
            else -> return Pair(false, apiFail(event, "operation not permitted, read"))
        }

        // The sum is taken in Long so large ints cannot overflow. For example, a buffer of 8 with
        // offset 4 fails for length 5 (4 + 5 > 8) but passes for length 4.
        if (arrayBufferLength < 0 || offset.toLong() + length.toLong() > arrayBufferLength.toLong()) {
            return Pair(false, apiFail(event, "The value of \"length\" or \"offset\" is out of range."))
        }
        val arrayBuffer = ByteArray(arrayBufferLength)
        try {
            val result = apiOk(event)
            val file = handle.file
            // A zero length returns an all-zero buffer without seeking or touching the file
            // pointer.
            if (length == 0) {
                result.putOpt("bytesRead", 0)
                result.putOpt("base64", Base64.encodeToString(arrayBuffer, Base64.NO_WRAP))
            } else {
                if (param.has("position")) {
                    file?.seek(position)
                }
                // Bytes land at arrayBuffer[offset] onward. An end-of-file result of -1 (or a
                // missing RandomAccessFile) is reported as 0 bytes read.
                val read = file?.read(arrayBuffer, offset, length) ?: -1
                result.putOpt("bytesRead", if (read != -1) read else 0)
                result.putOpt("base64", Base64.encodeToString(arrayBuffer, Base64.NO_WRAP))
            }
            return Pair(true, result)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(false, apiFail(event))
    }

    @Suppress("DuplicatedCode")
    private fun doClose(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        // The entry is removed before closing, so the fd is freed even if close throws, and a
        // second close reports a bad file descriptor.
        val handle = fileHandles.remove(fd) ?: return Pair(false, apiFail(event, "bad file descriptor"))
        try {
            handle.file?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Pair(true, apiOk(event))
    }

    @Suppress("DuplicatedCode")
    private fun doTruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val finPath = param.optString("filePath")
        val length = param.optLong("length")
        if (length < 0) {
            return Pair(false, apiFail(event, "illegal length \"$length\""))
        }
        if (!isUsrPath(finPath)) {
            return Pair(false, apiFail(event, "permission denied, open $finPath"))
        }

        val localFile = resolveLocalPath(finPath)
        if (localFile.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $finPath"))
        }

        val file = File(localFile)

        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $finPath"))
        }
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $finPath"))
        }
        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open \"$finPath\""))
        }
        try {
            // setLength shrinks or grows the file to exactly length bytes, and use closes the file
            // afterwards.
            RandomAccessFile(file, "rw").use { raf ->
                raf.setLength(length)
            }
            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException) {
                val message = e.message
                // Running out of space is detected only by this text in the IOException message;
                // any other failure gives a generic apiFail.
                if (message != null && message.contains("No space left on device")) {
                    return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                }
            }
        }

        return Pair(false, apiFail(event))
    }

    @Suppress("DuplicatedCode")
    private fun doFstat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val handle = fileHandles[fd]
        if (handle != null) {
            val finPath = handle.finFilePath
            if (!isUsrPath(finPath) && !isTempPath(finPath) && !isStorePath(finPath)) {
                return Pair(false, apiFail(event, "permission denied"))
            }
            val result = apiOk(event)
            val json = statObject(handle.localPath)
            result.putOpt("stats", json)
            return Pair(true, result)
        } else {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }
    }

    @Suppress("DuplicatedCode")
    private fun doFtruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val length = param.optLong("length")
        val handle = fileHandles[fd]
        if (handle != null) {
            // The length is checked only after the fd lookup, so a bad fd is reported even when
            // the length is also negative.
            if (length < 0) {
                return Pair(false, apiFail(event, "illegal length \"$length\""))
            }
            val finPath = handle.finFilePath
            if (!isUsrPath(finPath)) {
                return Pair(false, apiFail(event, "permission denied, open $finPath"))
            }

            val localPath = resolveLocalPath(finPath)
            if (localPath.isEmpty()) {
                return Pair(false, apiFail(event, "permission denied, open $finPath"))
            }

            val file = File(localPath)

            val parent = file.parentFile
            if (parent == null || !parent.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $finPath"))
            }
            if (!file.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $finPath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, open \"$finPath\""))
            }
            try {
                RandomAccessFile(file, "rw").use { raf ->
                    raf.setLength(length)
                }
                return Pair(true, apiOk(event))
            } catch (e: Exception) {
                e.printStackTrace()
                if (e is IOException) {
                    val message = e.message
                    if (message != null && message.contains("No space left on device")) {
                        return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
                    }
                }
                return Pair(false, apiFail(event))
            }
        } else {
            return Pair(false, apiFail(event, "bad file descriptor"))
        }
    }

    @Suppress("DuplicatedCode")
    fun open(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doOpen(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    @Suppress("DuplicatedCode")
    fun openSync(event: String, param: JSONObject): String {
        val result = doOpen(event, param).second
        if (result.has("fd")) {
            result.put("data", result.optString("fd"))
            result.remove("fd")
        }
        return result.toString()
    }

    fun stat(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doStat(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * "data" holds whichever stats shape doStat produced, an object or an array.
     */
    fun statSync(event: String, param: JSONObject): String {
        val result = doStat(event, param).second
        if (result.has("stats")) {
            result.put("data", result.opt("stats"))
            result.remove("stats")
        }
        return result.toString()
    }

    fun truncate(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doTruncate(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Returns the apiOk or apiFail object unchanged, since truncate has no payload.
     */
    fun truncateSync(event: String, param: JSONObject): String {
        val result = doTruncate(event, param).second
        return result.toString()
    }

    fun write(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doWrite(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Moves errMsg to the top level and nests the remaining fields (bytesWritten on success) under
     * "data". "data" is added only when isEmptyOrNull reports the rest as non-empty.
     */
    fun writeSync(event: String, param: JSONObject): String {
        val result = doWrite(event, param).second
        val ret = JSONObject()
        ret.put("errMsg", result.opt("errMsg"))
        result.remove("errMsg")
        if (!result.isEmptyOrNull()) {
            ret.put("data", result)
        }
        return ret.toString()
    }

    fun read(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doRead(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Builds a new reply with errMsg at the top and bytesRead plus base64 under "data". Fields are
     * copied only when doRead produced them.
     */
    fun readSync(event: String, param: JSONObject): String {
        val result = doRead(event, param).second
        val ret = JSONObject()
        ret.put("errMsg", result.opt("errMsg"))
        val data = JSONObject()
        if (result.has("bytesRead")) {
            data.put("bytesRead", result.opt("bytesRead"))
        }
        if (result.has("bytesRead")) {
            data.put("base64", result.opt("base64"))
        }
        if (!data.isEmptyOrNull()) {
            ret.put("data", data)
        }
        return ret.toString()
    }

    fun close(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doClose(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Returns doClose's result as is; closing an unknown fd yields the failure object.
     */
    fun closeSync(event: String, param: JSONObject): String {
        val result = doClose(event, param).second
        return result.toString()
    }

    fun fstat(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doFstat(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Same reshaping as statSync, but here "data" is always a single object.
     */
    fun fstatSync(event: String, param: JSONObject): String {
        val result = doFstat(event, param).second
        if (result.has("stats")) {
            result.put("data", result.opt("stats"))
            result.remove("stats")
        }
        return result.toString()
    }

    fun ftruncate(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doFtruncate(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Like truncateSync, returns the result without reshaping.
     */
    fun ftruncateSync(event: String, param: JSONObject): String {
        val result = doFtruncate(event, param).second
        return result.toString()
    }

    /**
     * Accepts the same twelve flags that FileHandle and doOpen handle; anything else makes open
     * fail before any file access.
     */
    private fun isValidFlag(flag: String): Boolean {
        return when (flag) {
            "r", "r+", "w", "w+", "a", "a+", "as", "as+", "ax", "ax+", "wx", "wx+" -> true
            else -> false
        }
    }

    /**
     * Names are matched case-sensitively, so "UTF-8" is rejected while "utf-8" is accepted. The
     * first group is passed to Charset.forName, which knows these lowercase aliases.
     */
    private fun charsetOf(name: String): Charset? {
        return when (name) {
            "utf8", "utf-8", "ascii", "latin1" -> Charset.forName(name)
            "utf16le", "ucs-2", "ucs2", "utf-16le" -> Charsets.UTF_16LE
            else -> {
                null
            }
        }
    }

    // Builds a random 16-character file descriptor id
    private fun generateFd(): String {
        val allowedChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val builder = StringBuilder()
        for (i in 0..15) {
            builder.append(allowedChars[Random.nextInt(0, 61)])
        }
        return builder.toString()
    }

    /**
     * Mode, size and times come from Os.stat, with times in seconds, and isFile and isDirectory
     * come from java.io.File. If stat throws, the exception is only printed and an empty or partly
     * filled object is returned instead of a failure.
     */
    private fun statObject(file: String): JSONObject {
        val result = JSONObject()
        try {
            val observer = Os.stat(file)
            result.putOpt("mode", observer.st_mode)
            result.putOpt("size", observer.st_size)
            result.putOpt("lastAccessedTime", observer.st_atime)
            result.putOpt("lastModifiedTime", observer.st_mtime)
            val f = File(file)
            result.putOpt("isFile", f.isFile)
            result.putOpt("isDirectory", f.isDirectory)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns null for any path that is not a package file, and also on any exception, which tells
     * doStat to fall back to the local file system.
     */
    private fun statPackage(event: String, path: String, recursive: Boolean): JSONObject? {
        val builder = StatsBuilder

        try {
            val rootJsonString = PackageFiles.getFilesJson(host, path)
            val packageFilePath = PackageFiles.getPackageFilePath(host.activity, path, host.appConfig) ?: return null
            val localFilePath = PackageFiles.getLocalFilePath(host, packageFilePath)
            if (localFilePath != null) {
                val file = File(localFilePath)
                // Milliseconds are turned into seconds to match the units of Os.stat's times.
                val lastModified = file.lastModified() / 1000
                val result = apiOk(event)
                val jsonObject = JSONObject(rootJsonString)
                // An entry with "files" is a directory inside the package
                if (jsonObject.has("files")) {
                    if (recursive) {
                        result.putOpt("stats", builder.buildStats(jsonObject, lastModified))
                    } else {
                        // Read-only directory mode (0o40444)
                        val stats = JSONObject()
                        stats.putOpt("mode", 16676)
                        stats.putOpt("size", 0)
                        stats.putOpt("lastAccessedTime", lastModified)
                        stats.putOpt("lastModifiedTime", lastModified)
                        stats.putOpt("isFile", false)
                        stats.putOpt("isDirectory", true)
                        result.putOpt("stats", stats)
                    }
                } else {
                    // Read-only regular file mode (0o100444)
                    val stats = JSONObject()
                    stats.putOpt("mode", 33060)
                    // The size is copied from the package entry's "size" field; the local file's
                    // length is not used.
                    stats.putOpt("size", jsonObject.opt("size"))
                    stats.putOpt("lastAccessedTime", lastModified)
                    stats.putOpt("lastModifiedTime", lastModified)
                    stats.putOpt("isFile", true)
                    stats.putOpt("isDirectory", false)
                    result.putOpt("stats", stats)
                }
                return result
            }
        } catch (e: Exception) {
            /* ignore */
        }


        return null
    }

    private object StatsBuilder {
        /**
         * Flattens the package tree into path/stats pairs in depth-first order, with "/" first.
         * For example, files {"a":{"files":{"b.js":{"size":3}}}} yields "/", then "/a", then
         * "/a/b.js" with size 3. Every entry shares the package file's timestamp.
         */
        fun buildStats(jsonObject: JSONObject, lastModified: Long): JSONArray {
            val collector = TreeStatsCollector(lastModified)
            val array = JSONArray()
            val rootStats = JSONObject().put("path", "/")
            val stats = JSONObject()
            stats.put("mode", 16676)
            stats.put("size", 0)
            stats.put("lastAccessedTime", lastModified)
            stats.put("lastModifiedTime", lastModified)
            stats.put("isFile", false)
            stats.put("isDirectory", true)
            rootStats.put("stats", stats)
            array.put(rootStats)
            val files = jsonObject.getJSONObject("files")
            files.keys().forEach { subPath ->
                collector.collect("/$subPath", files.getJSONObject(subPath), array)
            }
            return array
        }

        private class TreeStatsCollector(private val timestamp: Long) {
            fun collect(path: String, json: JSONObject, result: JSONArray) {
                // A directory's entry is added before its children. A leaf without "size" makes
                // getInt throw, which statPackage catches, so doStat then falls back to the local
                // file system.
                if (json.has("files")) {
                    val stats = JSONObject()
                            .put("mode", 16676)
                            .put("size", 0)
                            .put("lastAccessedTime", timestamp)
                            .put("lastModifiedTime", timestamp)
                            .put("isFile", false)
                            .put("isDirectory", true)
                    result.put(JSONObject().put("path", path).put("stats", stats))
                    val files = json.getJSONObject("files")
                    files.keys().forEach { subPath ->
                        collect("$path/$subPath", files.getJSONObject(subPath), result)
                    }
                } else {
                    val stats = JSONObject()
                            .put("mode", 33060)
                            .put("size", json.getInt("size"))
                            .put("lastAccessedTime", timestamp)
                            .put("lastModifiedTime", timestamp)
                            .put("isFile", true)
                            .put("isDirectory", false)
                    val file = JSONObject()
                            .put("path", path)
                            .put("stats", stats)
                    result.put(file)
                }
            }
        }

    }

    /**
     * Walks the tree depth first, but only non-directories produce entries; an unreadable
     * directory, where listFiles returns null, contributes nothing.
     */
    private fun listStats(dirFile: File, rootPath: String): JSONArray {
        val array = JSONArray()
        if (dirFile.isDirectory) {
            val files = dirFile.listFiles() ?: return array
            for (file in files) {
                val subArray = listStats(file, rootPath)
                for (i in 0 until subArray.length()) {
                    array.put(subArray[i])
                }
            }
        } else {
            val statsObj = JSONObject()
            val absolutePath = dirFile.absolutePath
            // Removes rootPath plus its separator, so this relies on rootPath being a prefix of
            // every absolute path. For example, root "/data/x" and file "/data/x/a/b.txt" give
            // "a/b.txt", reported as "/a/b.txt".
            val relativePath = absolutePath.substring(rootPath.length + 1)
            statsObj.putOpt("path", if (relativePath.startsWith("/")) { relativePath } else { "/$relativePath" })
            val stat = statObject(absolutePath)
            statsObj.putOpt("stats", stat)
            array.put(statsObj)
        }
        return array
    }

    /**
     * Mapping from a virtual path to a local path is left entirely to the host's app config.
     */
    private fun resolveLocalPath(finPath: String): String {
        return host.appConfig.getLocalFileAbsolutePath(host.activity, finPath)
    }
}
