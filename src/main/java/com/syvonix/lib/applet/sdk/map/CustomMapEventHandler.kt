package com.syvonix.lib.applet.sdk.map

import androidx.fragment.app.Fragment

/**
 * The host app's map: it makes the fragment that shows a page's map and applies the page's map
 * calls (each takes the call's params as JSON). A result with an error message fails the call.
 */
interface CustomMapEventHandler {

    open class Result(val errMsg: String? = null)

    class InsertResult(val mapFragment: Fragment, errMsg: String? = null) : Result(errMsg)

    fun handleInsertMap(params: String): InsertResult

    fun handleRemoveMap(mapIds: List<String>): Result?

    fun handleUpdateMapMarkers(params: String): Result?

    fun handleUpdateMap(params: String): Result?
}
