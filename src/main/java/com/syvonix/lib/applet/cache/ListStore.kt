/*
 * Stores a whole list in one file named "data", with one encrypted JSON item per line. saveAll
 * rewrites the file, saveOne appends a line, and readList decrypts and parses each line. The
 * upsert and remove methods load the list, change it in memory and rewrite it with saveAll.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

abstract class ListStore<T>(context: Context) : FileStore<List<T>>(context) {

    private val defaultKey = "data"

    override fun getKey(entity: List<T>): String {
        return defaultKey
    }

    @Synchronized
    open fun saveAll(entity: List<T>) {
        val file = getFile(getKey(entity))
        ensureFileExists(file)
        // Each item is encrypted on its own so lines can be appended and read independently, and
        // the trailing newline keeps the next saveOne on a fresh line.
        val content = entity.joinToString(separator = "\n") { encryptContent(serializeItem(it)) } + "\n"
        file.writeText(content, Charsets.UTF_8)
    }

    @Synchronized
    open fun saveOne(entity: T) {
        val file = getFile(defaultKey)
        ensureFileExists(file)
        val content = gson.toJson(entity)
        file.appendText(encryptContent(content) + "\n", Charsets.UTF_8)
    }

    @Synchronized
    open fun clearDefault() {
        // Goes through deleteById, which removes every file named "data" anywhere under the
        // subdirectory.
        deleteById(defaultKey)
    }

    @Synchronized
    open fun loadDefault(): List<T>? {
        return readList(defaultKey)
    }

    @Synchronized
    fun upsertEntity(entity: T) {
        val list = ArrayList(loadDefault() ?: emptyList())
        // Items sharing the new entity's key are removed and the entity is appended at the end, so
        // [a(k1), b(k2)] upserted with c(k2) becomes [a, c].
        list.removeAll { getItemKey(it) == getItemKey(entity) }
        list.add(entity)
        saveAll(list)
    }

    @Synchronized
    fun removeEntities(entities: List<T>) {
        val entityIds = entities.map { getItemKey(it) }
        val list = ArrayList(loadDefault() ?: emptyList())
        list.removeAll { entityIds.contains(getItemKey(it)) }
        saveAll(list)
    }

    @Synchronized
    fun removeById(id: String) {
        val list = ArrayList(loadDefault() ?: emptyList())
        list.removeAll { getItemKey(it) == id }
        saveAll(list)
    }

    @Synchronized
    fun removeWhere(predicate: (T) -> Boolean) {
        val list = ArrayList(loadDefault() ?: emptyList())
        list.removeAll(predicate)
        saveAll(list)
    }

    open fun serializeItem(item: T): String {
        return gson.toJson(item)
    }

    override fun serialize(entity: List<T>): String {
        return entity.joinToString(separator = "\n") { gson.toJson(it) }
    }

    override fun deserialize(content: String): List<T> {
        return content
            .split("\n")
            .filter { s -> s.isNotEmpty() }
            .mapNotNull { deserializeItem(it) }
    }

    abstract fun deserializeItem(content: String): T?

    abstract fun getItemKey(item: T): String

    @Synchronized
    open fun readList(key: String): List<T>? {
        val file = getFile(key)
        if (!file.exists()) {
            return null
        }
        // Blank lines are skipped, and lines for which the item parser returns null are dropped
        // instead of failing the whole read.
        return file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { deserializeItem(decryptContent(it)) }
    }
}
