/*
 * Keeps one entity per file under the app's files directory: root, then the subclass's
 * subdirectory, then an optional suffix folder, with the entity key as the file name. save
 * serializes to JSON, encrypts the text through SdkCoreHolder and overwrites the file. Reads
 * decrypt the text and hand it to the subclass's deserialize. Subclasses supply the key, the
 * subdirectory and the parsing. Every public operation is @Synchronized on the instance, so calls
 * on one store run one at a time.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

abstract class FileStore<T>(private val context: Context) {

    companion object {
    }

    val gson = gSon

    val root: String by lazy { "/${StorageUtil.getRootDirName()}/store" }

    abstract fun getKey(entity: T): String

    /**
     * Must begin with "/" because loadAll, deleteById and clearAll append it straight to root with
     * no separator.
     */
    abstract fun getSubDirectory(): String

    abstract fun deserialize(content: String): T?

    @Synchronized
    open fun save(entity: T) {
        // The file is fully replaced, so a second save with the same key and suffix overwrites the
        // first.
        val file = getFile(getKey(entity), getEntitySuffix(entity))
        ensureFileExists(file)
        val content = serialize(entity)
        file.writeText(encryptContent(content), Charsets.UTF_8)
    }

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    open fun getEntitySuffix(entity: T): String? {
        return null
    }

    fun getFile(key: String, suffix: String? = null): File {
        // With suffix "a" and key "k" the name is subdir/a/k, while a null or empty suffix gives
        // subdir/k.
        val fileName = if (suffix.isNullOrEmpty()) "${getSubDirectory()}/$key" else "${getSubDirectory()}/$suffix/$key"
        return File(context.filesDir, "$root/$fileName")
    }

    fun ensureFileExists(file: File) {
        if (file.parentFile?.exists() != true) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    @Synchronized
    open fun getById(id: String): T? {
        if (id.isEmpty()) {
            return null
        }
        // Only the unsuffixed path is tried, so entities saved with a suffix are reached through
        // loadEntity or loadAll instead.
        return readFile(getFile(id))
    }

    @Synchronized
    open fun loadEntity(id: String, suffix: String?): T? {
        return readFile(getFile(id, suffix))
    }

    private fun readFile(file: File): T? {
        // Missing files and folders read as null rather than throwing.
        if (!file.exists() || file.isDirectory) {
            return null
        }
        val content = file.readText()
        return deserialize(decryptContent(content))
    }

    @Synchronized
    open fun loadAll(): List<T>? {
        val dir = File(context.filesDir, "$root${getSubDirectory()}")
        if (!dir.isDirectory) {
            return null
        }
        val result = mutableListOf<T>()
        // Walks nested suffix folders recursively and skips files that deserialize to null; the
        // order follows listFiles, which is unspecified.
        fun collect(dir: File) {
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    collect(file)
                } else {
                    readFile(file)?.let { result.add(it) }
                }
            }
        }
        collect(dir)
        return result
    }

    @Synchronized
    open fun deleteById(id: String) {
        val dir = File(context.filesDir, "${root}${getSubDirectory()}")
        if (!dir.isDirectory) {
            return
        }
        // Removes every file named exactly id in any folder beneath the subdirectory, so the same
        // key under several suffixes is deleted together.
        fun delete(dir: File) {
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    delete(file)
                } else if (file.name == id) {
                    file.delete()
                }
            }
        }
        delete(dir)
    }

    @Synchronized
    open fun clearAll() {
        val dir = File(context.filesDir, "$root${getSubDirectory()}")
        if (!dir.isDirectory) {
            return
        }
        FileUtils2.deleteFile(dir.absolutePath)
    }

    @Synchronized
    fun encryptContent(content: String): String {
        return SdkCoreHolder.instance.encodeContentBySM(content)
    }

    @Synchronized
    fun decryptContent(content: String): String {
        var contentTmp = content
        // The SM decoder expects the marker prefix on the stored content
        if (!contentTmp.startsWith("__&SM&__")) {
            contentTmp = "__&SM&__$contentTmp"
        }
        return SdkCoreHolder.instance.decodeContentBySM(contentTmp)
    }
}
