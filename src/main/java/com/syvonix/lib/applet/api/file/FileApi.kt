/*
 * Routes applet file-system events to one of two lazily built handlers. FileModuleHandler takes
 * path-based work such as saving, reading, writing, copying, renaming, directories, zips, digests
 * and choosing files. FileModule takes descriptor-based work such as open, close, read, write,
 * stat and truncate. Names ending in "Sync" are answered by invoke(event, param) with a returned
 * JSON string. The rest go through the callback overload, and unknown names there get onFail().
 * Activity results are forwarded only to FileModuleHandler, together with the callback passed in.
 */
package com.syvonix.lib.applet.api.file

import android.content.Intent
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException
import org.json.JSONObject

class FileApi(host: Host) : SyncApi(host.activity) {

    companion object {
        /**
         * Log tag used by both invoke overloads.
         */
        private const val TAG = "FileModule"

        /**
         * These strings are the event names the applet sends. Some map to handler methods with
         * other names: appendFile to writeExistingFile, saveFile to saveTempFile, getFileInfo to
         * computeFileDigest, and saveFileToDisk to unsupported.
         */
        private const val API_SAVE_FILE = "saveFile"
        private const val API_REMOVE_SAVED_FILE = "removeSavedFile"
        private const val API_GET_FILE_INFO = "getFileInfo"
        private const val API_GET_SAVED_FILE_LIST = "getSavedFileList"
        private const val API_GET_SAVED_FILE_INFO = "getSavedFileInfo"
        private const val API_OPEN_DOCUMENT = "openDocument"
        private const val API_CHOOSE_FILE = "chooseFile"
        private const val API_FILE_TO_BASE64 = "fileToBase64"
        private const val API_WRITE_FILE_SYNC = "writeFileSync"
        private const val API_WRITE_FILE = "writeFile"
        private const val API_READ_FILE_SYNC = "readFileSync"
        private const val API_READ_FILE = "readFile"
        private const val API_ACCESS = "access"
        private const val API_ACCESS_SYNC = "accessSync"
        private const val API_APPEND_FILE = "appendFile"
        private const val API_APPEND_FILE_SYNC = "appendFileSync"
        private const val API_MKDIR = "mkdir"
        private const val API_MKDIR_SYNC = "mkdirSync"
        private const val API_RMDIR = "rmdir"
        private const val API_RMDIR_SYNC = "rmdirSync"
        private const val API_RENAME = "rename"
        private const val API_RENAME_SYNC = "renameSync"
        private const val API_COPY_FILE = "copyFile"
        private const val API_COPY_FILE_SYNC = "copyFileSync"
        private const val API_READDIR = "readdir"
        private const val API_READDIR_SYNC = "readdirSync"
        private const val API_READ_ZIP_ENTRY = "readZipEntry"
        private const val API_SAVE_FILE_SYNC = "saveFileSync"
        private const val API_SAVE_FILE_TO_DISK = "saveFileToDisk"
        private const val API_UNLINK ="unlink"
        private const val API_UNLINK_SYNC ="unlinkSync"
        private const val API_UNZIP = "unzip"
        private const val API_OPEN = "open"
        private const val API_OPEN_SYNC = "openSync"
        private const val API_CLOSE = "close"
        private const val API_CLOSE_SYNC = "closeSync"
        private const val API_STAT = "stat"
        private const val API_STAT_SYNC = "statSync"
        private const val API_FSTAT = "fstat"
        private const val API_FSTAT_SYNC = "fstatSync"
        private const val API_TRUNCATE = "truncate"
        private const val API_TRUNCATE_SYNC = "truncateSync"
        private const val API_FTRUNCATE = "ftruncate"
        private const val API_FTRUNCATE_SYNC = "ftruncateSync"
        private const val API_WRITE = "write"
        private const val API_WRITE_SYNC = "writeSync"
        private const val API_READ = "read"
        private const val API_READ_SYNC = "readSync"
    }

    /**
     * Created on the first event or activity result that needs it, then shared by all later calls.
     */
    private val fileModuleHandler by lazy {
        FileModuleHandler(context, host)
    }

    /**
     * Descriptor operations share this one FileModule instance across sync and async calls.
     */
    private val fileDescriptorHandler by lazy {
        FileModule(host)
    }

    /**
     * Reading fileModuleHandler here creates it if no file event has run yet.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        fileModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * Lists all 48 constants; each is matched by exactly one overload, 19 in the returning invoke
     * and 29 in the callback one.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            API_SAVE_FILE,
            API_REMOVE_SAVED_FILE,
            API_GET_FILE_INFO,
            API_GET_SAVED_FILE_LIST,
            API_GET_SAVED_FILE_INFO,
            API_OPEN_DOCUMENT,
            API_CHOOSE_FILE,
            API_FILE_TO_BASE64,
            API_WRITE_FILE_SYNC,
            API_WRITE_FILE,
            API_READ_FILE_SYNC,
            API_READ_FILE,
            API_ACCESS,
            API_ACCESS_SYNC,
            API_APPEND_FILE,
            API_APPEND_FILE_SYNC,
            API_MKDIR,
            API_MKDIR_SYNC,
            API_RMDIR,
            API_RMDIR_SYNC,
            API_RENAME,
            API_RENAME_SYNC,
            API_COPY_FILE,
            API_COPY_FILE_SYNC,
            API_READDIR,
            API_READDIR_SYNC,
            API_READ_ZIP_ENTRY,
            API_SAVE_FILE_SYNC,
            API_SAVE_FILE_TO_DISK,
            API_UNLINK,
            API_UNLINK_SYNC,
            API_UNZIP,
            API_OPEN,
            API_OPEN_SYNC,
            API_CLOSE,
            API_CLOSE_SYNC,
            API_STAT,
            API_STAT_SYNC,
            API_FSTAT,
            API_FSTAT_SYNC,
            API_TRUNCATE,
            API_TRUNCATE_SYNC,
            API_FTRUNCATE,
            API_FTRUNCATE_SYNC,
            API_WRITE,
            API_WRITE_SYNC,
            API_READ,
            API_READ_SYNC
        )
    }

    /**
     * JSONException from the handlers is not caught here and reaches the caller.
     */
    @Throws(JSONException::class)
    override fun invoke(event: String, param: JSONObject): String {
        // Logs the whole param object, including any payload being written.
        FLog.d(TAG, "invoke(sync) event=$event param=$param")
        return when (event) {
            // Handler methods receive the event name along with the parameters.
            API_UNLINK_SYNC -> fileModuleHandler.removeFileSync(event, param)
            API_RMDIR_SYNC -> fileModuleHandler.removeDirectorySync(event, param)
            API_WRITE_SYNC -> fileDescriptorHandler.writeSync(event, param)
            API_RENAME_SYNC -> fileModuleHandler.renameFileSync(event, param)
            API_ACCESS_SYNC -> fileModuleHandler.accessFileSync(event, param)
            // appendFileSync is served by writeExistingFileSync.
            API_APPEND_FILE_SYNC -> fileModuleHandler.writeExistingFileSync(event, param)
            API_READ_SYNC -> fileDescriptorHandler.readSync(event, param)
            // saveFileSync is served by saveTempFileSync.
            API_SAVE_FILE_SYNC -> fileModuleHandler.saveTempFileSync(event, param)
            API_READDIR_SYNC -> fileModuleHandler.readDirectorySync(event, param)
            API_OPEN_SYNC -> fileDescriptorHandler.openSync(event, param)
            API_CLOSE_SYNC -> fileDescriptorHandler.closeSync(event, param)
            API_MKDIR_SYNC -> fileModuleHandler.makeDirectorySync(event, param)
            API_TRUNCATE_SYNC -> fileDescriptorHandler.truncateSync(event, param)
            API_FTRUNCATE_SYNC -> fileDescriptorHandler.ftruncateSync(event, param)
            API_STAT_SYNC -> fileDescriptorHandler.statSync(event, param)
            API_COPY_FILE_SYNC -> fileModuleHandler.copyFileSync(event, param)
            API_FSTAT_SYNC -> fileDescriptorHandler.fstatSync(event, param)
            API_WRITE_FILE_SYNC -> fileModuleHandler.writeFileSync(event, param)
            API_READ_FILE_SYNC -> fileModuleHandler.readFileSync(event, param)
            else -> ""
        }
    }

    /**
     * Every branch hands the callback on, so reporting success or failure is left to the handler
     * method.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(async) event=$event param=$param")
        when (event) {
            API_APPEND_FILE -> {
                fileModuleHandler.writeExistingFileAsync(event, param, callback)
            }
            API_FTRUNCATE -> {
                fileDescriptorHandler.ftruncate(event, param, callback)
            }
            API_SAVE_FILE -> {
                fileModuleHandler.saveTempFileAsync(event, param, callback)
            }
            API_REMOVE_SAVED_FILE -> {
                fileModuleHandler.removeStoreFile(event, param, callback)
            }
            API_GET_SAVED_FILE_INFO -> {
                // getSavedFileInfo, getSavedFileList, openDocument and fileToBase64 are the
                // handler calls made without the event name.
                fileModuleHandler.getSavedFileInfo(param, callback)
            }
            API_GET_SAVED_FILE_LIST -> {
                fileModuleHandler.getSavedFileList(callback)
            }
            API_READ_ZIP_ENTRY -> {
                fileModuleHandler.readZipEntriesAsync(event, param, callback)
            }
            API_ACCESS -> {
                fileModuleHandler.accessFileAsync(event, param, callback)
            }
            API_WRITE_FILE -> {
                fileModuleHandler.writeFileAsync(event, param, callback)
            }
            API_OPEN_DOCUMENT -> {
                fileModuleHandler.openDocument(param, callback)
            }
            API_RENAME -> {
                fileModuleHandler.renameFileAsync(event, param, callback)
            }
            API_READ_FILE -> {
                fileModuleHandler.readFileAsync(event, param, callback)
            }
            API_UNLINK -> {
                fileModuleHandler.removeFileAsync(event, param, callback)
            }
            API_COPY_FILE -> {
                fileModuleHandler.copyFileAsync(event, param, callback)
            }
            API_OPEN -> {
                fileDescriptorHandler.open(event, param, callback)
            }
            API_READ -> {
                fileDescriptorHandler.read(event, param, callback)
            }
            API_STAT -> {
                fileDescriptorHandler.stat(event, param, callback)
            }
            API_SAVE_FILE_TO_DISK -> {
                // saveFileToDisk goes straight to the handler's unsupported path.
                fileModuleHandler.unsupported(event, param, callback)
            }
            API_CLOSE -> {
                fileDescriptorHandler.close(event, param, callback)
            }
            API_FSTAT -> {
                fileDescriptorHandler.fstat(event, param, callback)
            }
            API_MKDIR -> {
                fileModuleHandler.makeDirectoryAsync(event, param, callback)
            }
            API_RMDIR -> {
                fileModuleHandler.removeDirectory(event, param, callback)
            }
            API_UNZIP -> {
                fileModuleHandler.unzipFileAsync(event, param, callback)
            }
            API_WRITE -> {
                fileDescriptorHandler.write(event, param, callback)
            }
            API_FILE_TO_BASE64 -> {
                fileModuleHandler.fileToBase64(param, callback)
            }
            API_READDIR -> {
                fileModuleHandler.readDirectoryAsync(event, param, callback)
            }
            API_GET_FILE_INFO -> {
                // getFileInfo is answered by computing a digest of the file.
                fileModuleHandler.computeFileDigest(event, param, callback)
            }
            API_TRUNCATE -> {
                fileDescriptorHandler.truncate(event, param, callback)
            }
            API_CHOOSE_FILE -> {
                fileModuleHandler.chooseFile(event, param, callback)
            }
            else -> {
                // Only unmatched names reach here, and they fail with no payload.
                callback.onFail()
            }
        }
    }
}
