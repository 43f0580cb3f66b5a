/*
 * Adds a single in-memory copy of the list to ListStore. saveAll stores that copy and the first
 * readList fills it from disk. deleteById and saveOne drop it, so the next read goes back to the
 * file.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

abstract class ListCachingStore<T> @JvmOverloads constructor(
    context: Context,
    private val cacheEnabled: Boolean = true,
) : ListStore<T>(context) {

    private var cachedList: List<T>? = null

    @Synchronized
    override fun deleteById(id: String) {
        cachedList = null
        super.deleteById(id)
    }

    @Synchronized
    override fun saveOne(entity: T) {
        // Dropped so the next readList rereads the file with the appended item.
        cachedList = null
        super.saveOne(entity)
    }

    @Synchronized
    override fun saveAll(entity: List<T>) {
        if (cacheEnabled) {
            cachedList = entity
        }
        super.saveAll(entity)
    }

    @Synchronized
    override fun readList(id: String): List<T>? {
        return if (cacheEnabled) {
            // The cached list is returned whatever key is asked for, and a null result from a
            // missing file is not cached.
            cachedList ?: super.readList(id).also { cachedList = it }
        } else {
            super.readList(id)
        }
    }
}
