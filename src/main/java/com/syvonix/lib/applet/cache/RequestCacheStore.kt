/*
 * Caches request results as encrypted JSON files under "/requestcache/" plus the given directory,
 * and in memory too when enabled.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RequestCache

class RequestCacheStore(
    private val directory: String,
    context: Context,
    cacheEnabled: Boolean
) : MemoryCacheStore<RequestCache>(context, cacheEnabled) {

    override fun getById(id: String): RequestCache? {
        return super.getById(RequestCache.createId(id))
    }

    override fun deleteById(id: String) {
        // The id goes through createId first so it matches the file names written via getKey; the
        // map purge then drops any key containing that value.
        super.deleteById(RequestCache.createId(id))
    }

    override fun getKey(entity: RequestCache): String {
        return RequestCache.createId(entity.cacheId)
    }

    override fun getSubDirectory(): String = "/requestcache/${directory}"

    override fun deserialize(content: String): RequestCache? {
        return gson.fromJson(content, RequestCache::class.java)
    }

    companion object {
    }
}
