// Stand-in for the host app's map SDK (outside code: no map SDK is served). It draws no map: each
// map the page inserts is a fragment showing a plain light-green view, and the calls on a map id
// it does not hold are answered with an error. The host app gives it to the SDK through
// CustomMapEventHelper.setEventHandler.
package com.syvonix.stubs.map

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import org.json.JSONObject

class StandInMapHandler : CustomMapEventHandler {

    /** The map ids shown. */
    private val maps = HashSet<String>()

    private fun mapIdOf(params: String): String = JSONObject(params).optString("mapId")

    override fun handleInsertMap(params: String): CustomMapEventHandler.InsertResult {
        maps.add(mapIdOf(params))
        return CustomMapEventHandler.InsertResult(MapFragment())
    }

    override fun handleRemoveMap(mapIds: List<String>): CustomMapEventHandler.Result? {
        mapIds.forEach { maps.remove(it) }
        return null
    }

    override fun handleUpdateMapMarkers(params: String): CustomMapEventHandler.Result? {
        return handleUpdateMap(params)
    }

    override fun handleUpdateMap(params: String): CustomMapEventHandler.Result? {
        val mapId = mapIdOf(params)
        return if (mapId in maps) null else CustomMapEventHandler.Result("no map $mapId")
    }

    class MapFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            View(inflater.context).apply { setBackgroundColor(Color.rgb(200, 230, 200)) }
    }
}
