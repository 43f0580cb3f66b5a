/*
 * Persists background-fetch records as encrypted JSON files under "/backgroundfetch/" plus the
 * given directory, with the in-memory map from MemoryCacheStore in front.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.BackgroundFetchData

class BackgroundFetchStore(
    private val directory: String,
    context: Context,
    cacheEnabled: Boolean,
) : MemoryCacheStore<BackgroundFetchData>(context, cacheEnabled

) {

    override fun getById(id: String): BackgroundFetchData? {
        // The raw id goes through createId so lookups use the same key that getKey gives a saved
        // entity, for both the map and the file name.
        return super.getById(BackgroundFetchData.createId(id))
    }

    override fun getKey(entity: BackgroundFetchData): String {
        return BackgroundFetchData.createId(entity.fetchType)
    }

    override fun getSubDirectory(): String = "/backgroundfetch/$directory"

    override fun deserialize(content: String): BackgroundFetchData? {
        return gson.fromJson(content, BackgroundFetchData::class.java)
    }

    companion object {
    }
}
