/*
 * Keeps queued report events as a line-per-event list under "/reportevent/" plus the API URL, and
 * tracks how many are stored.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.log.FLog

class ReportEventStore(
    context: Context,
    private val apiUrl: String
) : ListStore<ReportEvent>(context) {

    /**
     * Null means unknown. saveAll and readList set it, and deleteById clears it.
     */
    private var count: Int? = null

    @Synchronized
    fun appendEvent(event: ReportEvent) {
        // Only counts up when the size is already known; a null count stays null until the next
        // readList or saveAll.
        count = count?.plus(1)
        super.saveOne(event)
    }

    override fun deserializeItem(content: String): ReportEvent? {
        return try {
            gson.fromJson(content, ReportEvent::class.java)
        } catch (e: Exception) {
            FLog.e(TAG, "convert2SingleModel error\n$content", e)
            e.printStackTrace()
            // Returning null makes readList skip a corrupt line instead of losing the whole list.
            null
        }
    }

    override fun getItemKey(item: ReportEvent): String {
        return item.id
    }

    override fun getSubDirectory(): String {
        return "/reportevent/$apiUrl"
    }

    @Synchronized
    override fun deleteById(id: String) {
        count = null
        super.deleteById(id)
    }

    @Synchronized
    override fun saveAll(entity: List<ReportEvent>) {
        count = entity.size
        super.saveAll(entity)
    }

    @Synchronized
    override fun readList(key: String): List<ReportEvent>? {
        val result = super.readList(key)
        count = result?.size
        return result
    }

    companion object {
        private const val TAG = "ReportEventStore"
    }
}
