/*
 * Puts a map in front of FileStore, keyed by the id, or by suffix, underscore and id when a suffix
 * is present. Reads fill the map on a disk hit, save writes the map before the file, and clearAll
 * and deleteById purge it. With cacheEnabled false, loadEntity, getById and save bypass the map.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import java.util.Collections

abstract class MemoryCacheStore<T> @JvmOverloads constructor(
    context: Context,
    private val cacheEnabled: Boolean = true,
) : FileStore<T>(context) {

    private val cache = Collections.synchronizedMap(HashMap<String, T>())

    @Synchronized
    open fun getCached(id: String, suffix: String?, force: Boolean): T? {
        // force rereads the file past the map and replaces the entry, but if the file is gone the
        // old entry is left in place. Non-forced calls go through getById and ignore the suffix.
        return if (force) {
            val loadedEntity = super.loadEntity(id, suffix)
            if (loadedEntity != null) {
                cache[buildKey(id, suffix)] = loadedEntity
                loadedEntity
            } else {
                null
            }
        } else {
            getById(id)
        }
    }

    @Synchronized
    override fun loadEntity(id: String, suffix: String?): T? {
        return if (cacheEnabled) {
            cache[buildKey(id, suffix)] ?: super.loadEntity(id, suffix)?.also {
                cache[buildKey(id, suffix)] = it
            }
        } else {
            super.loadEntity(id, suffix)
        }
    }

    @Synchronized
    override fun getById(id: String): T? {
        return if (cacheEnabled) {
            cache[id] ?: super.getById(id)?.also { cache[id] = it }
        } else {
            super.getById(id)
        }
    }

    @Synchronized
    override fun clearAll() {
        cache.clear()
        super.clearAll()
    }

    @Synchronized
    override fun loadAll(): List<T>? {
        return super.loadAll()
    }

    @Synchronized
    override fun save(entity: T) {
        if (cacheEnabled) {
            cache[buildKey(getKey(entity), getEntitySuffix(entity))] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun deleteById(id: String) {
        val iterator = cache.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Matching is by substring, so deleting "a1" also drops "x_a1" and "a12" from the map
            // before the files named "a1" are removed.
            if (entry.key.contains(id)) {
                iterator.remove()
            }
        }
        super.deleteById(id)
    }

    private fun buildKey(id: String, suffix: String?): String {
        return if (suffix.isNullOrBlank()) id else "${suffix}_$id"
    }
}
