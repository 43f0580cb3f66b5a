/*
 * Hosts native map fragments inside a page as tagged FrameLayout children, and stays visible only
 * while it has children. Map requests come in through dispatchEvent. If a CustomMapEventHandler is
 * registered, the container parses the JSON and calls the handler itself. Otherwise it sends a
 * signed event to the host through EventHelper, with EventBridge as the receiver for results. Both
 * paths end in EventBridge.handleEvent, which adds, removes or resizes a child container, commits
 * the matching fragment transaction and answers the callback. pageFragmentTags records inserted
 * map ids, so that on detach the leftover fragments are removed and the maps are dropped.
 */
package com.syvonix.lib.applet.j.m.nativemap

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.embedded.embeddedManager
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import com.syvonix.lib.applet.signing.EventSigner
import com.syvonix.lib.applet.widget.AppletWidgetView
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class NativeMapContainer(private val activity: FragmentActivity, private val pageCore: PageCore) : AppletWidgetView(activity) {

    /**
     * The handler is looked up once, on first read, and then cached by lazy, so a handler
     * registered after that first read is never seen by this container.
     */
    private val handlerDelegate = lazy(HandlerProvider)
    private val customMapEventHandler: CustomMapEventHandler? by handlerDelegate
    private val eventBridge = EventBridge()

    /**
     * Holds the ids of maps inserted and not yet removed. It stays null until the first insert
     * creates it.
     */
    private var pageFragmentTags: MutableList<String>? = null

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                // Adding any child shows the container, and removing the last child sets it to
                // GONE, so an empty container takes no layout space.
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    override fun onDetachedFromWindow() {
        // Each recorded fragment is removed with commitAllowingStateLoss, because detachment can
        // happen after the activity has saved its state, where a plain commit would throw. The
        // list is then cleared, so a second detach does nothing.
        var r = pageFragmentTags
        if (r != null && r.isNotEmpty()) {
            for (tag in r) {
                activity.supportFragmentManager.run {
                    val fragment = findFragmentByTag(tag)
                    if (fragment != null) {
                        beginTransaction().remove(fragment).commitAllowingStateLoss()
                    }
                }
            }
            removeMaps(r)
            r.clear()
        }
        super.onDetachedFromWindow()
    }

    /**
     * With no handler, the removal goes to the host as a list event signed over the id list;
     * otherwise the handler is called directly. The handler's result is ignored here.
     */
    private fun removeMaps(list: List<String>) {
        val handler = customMapEventHandler
        if (handler == null) {
            EventHelper.invokeListEvent(pageCore.host, "customRemoveMap", list, null, EventSigner.signWithHash("customRemoveMap", list))
        } else {
            handler.handleRemoveMap(list)
        }
    }

    /**
     * Returns null when there is no "style" object, and updateNativeMap then leaves the layout as
     * it is. Missing keys count as 0 dp. For example, style {"width":300,"height":200,"left":10}
     * gives a 300×200 dp box with a 10 dp left margin and a 0 top margin, all converted to pixels.
     */
    private fun parseStyleParams(json: JSONObject): FrameLayout.LayoutParams? {
        try {
            json.optJSONObject("style")?.run {
                val width = optDouble("width", 0.0).toFloat()
                val height = optDouble("height", 0.0).toFloat()
                val left = optDouble("left", 0.0).toFloat()
                val top = optDouble("top", 0.0).toFloat()
                return FrameLayout.LayoutParams(DensityUtils.dp2px(context, width), DensityUtils.dp2px(context, height)).apply {
                    leftMargin = DensityUtils.dp2px(context, left)
                    topMargin = DensityUtils.dp2px(context, top)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Unlike parseStyleParams, this never returns null: with no style the map gets a 0×0 box at
     * the top-left corner.
     */
    private fun parseLayoutParams(json: JSONObject): FrameLayout.LayoutParams {
        var width = 0f
        var height = 0f
        var left = 0f
        var top = 0f
        json.optJSONObject("style")?.run {
            try {
                width = optDouble("width", 0.0).toFloat()
                height = optDouble("height", 0.0).toFloat()
                left = optDouble("left", 0.0).toFloat()
                top = optDouble("top", 0.0).toFloat()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return FrameLayout.LayoutParams(DensityUtils.dp2px(context, width), DensityUtils.dp2px(context, height)).apply {
            leftMargin = DensityUtils.dp2px(context, left)
            topMargin = DensityUtils.dp2px(context, top)
        }
    }

    fun dispatchEvent(event: String, params: String?, callbackId: String?) {
        // A null or empty params string fails the callback at once, before any handler or host is
        // involved.
        if (params.isNullOrEmpty()) {
            pageCore.invokeCallback(callbackId, apiFailString(event, "params is null or empty!"))
        } else {
            val handler = customMapEventHandler
            if (handler == null) {
                // eventBridge is passed along so the host's results come back through
                // FinEventHandler.invoke into handleEvent.
                EventHelper.invokeEvent(pageCore.host, event, params, callbackId, eventBridge, EventSigner.signWithJsonKeys(event, params, callbackId))
            } else {
                handleMapEvent(event, params, callbackId, handler)
            }
        }
    }

    /**
     * Bad JSON or an empty mapId fails the callback before the handler is called. Every event
     * needs mapId here, including marker updates, which do not use it afterwards.
     */
    private fun handleMapEvent(event: String, params: String, callbackId: String?, handler: CustomMapEventHandler) {
        val json = try {
            JSONObject(params)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(event, e.toString()))
            return
        }
        val mapId: String = json.optString("mapId").takeIf { it.isNotEmpty() } ?: run {
            pageCore.invokeCallback(callbackId, apiFailString(event, "mapId is null or empty!"))
            return
        }
        // An unknown event name gives a null result, passes the error check below and matches no
        // branch of the second when, so no callback is sent for it.
        val result = when (event) {
            "insertNativeMap" -> handler.handleInsertMap(params)
            "removeNativeMap" -> handler.handleRemoveMap(listOf(mapId))
            "updateNativeMapMarkers" -> handler.handleUpdateMapMarkers(params)
            "updateNativeMap" -> handler.handleUpdateMap(params)
            else -> null
        }
        // A non-null errMsg from the handler fails the callback and stops before any view or
        // fragment change.
        val errMsg = result?.errMsg
        if (errMsg != null) {
            pageCore.invokeCallback(callbackId, apiFailString(event, errMsg))
            return
        }
        when (event) {
            "insertNativeMap" -> {
                // The layout params are paired with a null hide flag, so a map inserted through
                // the handler always starts visible.
                eventBridge.handleEvent(event, callbackId, Triple(mapId, (result as CustomMapEventHandler.InsertResult).mapFragment, parseLayoutParams(json) to null))
            }
            "removeNativeMap" -> {
                // Removal needs a fragment already registered under the mapId tag; otherwise the
                // callback fails with the id in the message.
                activity.supportFragmentManager.findFragmentByTag(mapId)?.also {
                    eventBridge.handleEvent(event, callbackId, mapId to it)
                }
                        ?: pageCore.invokeCallback(callbackId, apiFailString(event, "map fragment not found, mapId:$mapId"))
            }
            "updateNativeMapMarkers" -> {
                eventBridge.handleEvent(event, callbackId, null)
            }
            "updateNativeMap" -> {
                // When there is no style, null is passed on and handleUpdateNativeMap skips the
                // layout change but still reports success.
                eventBridge.handleEvent(event, callbackId, mapId to parseStyleParams(json))
            }
        }
    }

    /**
     * Changes only the first child whose tag equals the map id, copying the four size and margin
     * values into that child's existing params. It calls requestLayout only when at least one
     * value differed, and does nothing if no child has the tag.
     */
    private fun updateChildLayout(tag: String, params: FrameLayout.LayoutParams) {
        val cnt = childCount
        for (i in 0 until cnt) {
            val child = getChildAt(i)
            if (child.tag != tag) continue
            val childLayoutParams = child.layoutParams as FrameLayout.LayoutParams
            var changed = false
            if (childLayoutParams.width != params.width) {
                childLayoutParams.width = params.width
                changed = true
            }
            if (childLayoutParams.height != params.height) {
                childLayoutParams.height = params.height
                changed = true
            }
            if (childLayoutParams.leftMargin != params.leftMargin) {
                childLayoutParams.leftMargin = params.leftMargin
                changed = true
            }
            if (childLayoutParams.topMargin != params.topMargin) {
                childLayoutParams.topMargin = params.topMargin
                changed = true
            }
            if (changed) child.requestLayout()
            break
        }
    }

    /**
     * Serves as the lazy initializer for the handler.
     */
    private object HandlerProvider : () -> CustomMapEventHandler? {
        override fun invoke(): CustomMapEventHandler? {
            return CustomMapEventHelper.getEventHandler()
        }
    }

    private object ViewFinder {
        /**
         * Returns true when targetView is rootView itself or is found by recursing into the
         * ViewGroup children of rootView.
         */
        fun containsView(rootView: ViewGroup, targetView: View): Boolean {
            if (rootView == targetView) {
                return true
            }

            val cnt = rootView.childCount
            for (i in 0 until cnt) {
                val child = rootView.getChildAt(i)
                if (child is ViewGroup) {
                    if (containsView(child, targetView)) {
                        return true
                    }
                }
            }

            return false
        }
    }

    /**
     * Receives host results through invoke and custom actions through customInvoke, and applies
     * both to this container.
     */
    private inner class EventBridge : FinEventHandler {
        override fun invoke(event: String, callbackId: String?, result: Any?) {
            handleEvent(event, callbackId, result)
        }

        /**
         * For "customSetHide", obj must be a Pair of a String tag and a Boolean; any other shape
         * is ignored. For "customGetSurface", a String id returns the embedded surface. Every
         * other case returns null.
         */
        override fun customInvoke(action: String, obj: Any?): Any? {
            when (action) {
                "customSetHide" -> {
                    (obj as? Pair<*, *>)?.run {
                        val tag = first as? String ?: return@run
                        val hide = second as? Boolean ?: return@run
                        findViewWithTag<View>(tag)?.apply {
                            visibility = if (hide) View.GONE else View.VISIBLE
                        }
                    }
                }
                "customGetSurface" -> {
                    return (obj as? String)?.let { pageCore.embeddedManager.getSurface(it) }
                }
            }
            return null
        }

        fun handleEvent(event: String, callbackId: String?, result: Any?) {
            // A String result is an error message, which fails the callback.
            if (result is String) {
                pageCore.invokeCallback(callbackId, apiFailString(event, result))
                return
            }
            // If the page has left the window, an inserted map is removed again, so the handler or
            // host does not keep a map with no view. Other events are dropped without a callback.
            if (isNotInDecorView()) {
                if (event == "insertNativeMap") {
                    val (mapId, _, _) = result as Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>
                    removeMaps(listOf(mapId))
                }
                return
            }
            @Suppress("UNCHECKED_CAST")
            when (event) {
                "insertNativeMap" -> insertNativeMapView(event, callbackId, result as Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>)
                "removeNativeMap" -> removeNativeMapView(event, callbackId, result as Pair<String, Fragment>)
                "updateNativeMapMarkers" -> handleUpdateNativeMapMarkers(event, callbackId)
                "updateNativeMap" -> handleUpdateNativeMap(event, callbackId, result as Pair<String, FrameLayout.LayoutParams?>)
            }
        }

        private fun handleUpdateNativeMapMarkers(event: String, callbackId: String?) {
            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun handleUpdateNativeMap(event: String, callbackId: String?, r: Pair<String, FrameLayout.LayoutParams?>) {
            r.also {
                val tag = it.first
                val params = it.second
                if (params != null) {
                    updateChildLayout(tag, params)
                }
            }
            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun insertNativeMapView(event: String, callbackId: String?, result: Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>) {
            result.run {
                val mapId = first
                val mapFragment = second
                val (params, hide) = third
                // The tag list is created on the first insert.
                val tags = pageFragmentTags ?: mutableListOf<String>().apply { pageFragmentTags = this }
                tags.add(mapId)
                val container = FrameLayout(context)
                if (hide == true) {
                    container.visibility = View.GONE
                }
                // Draws generated ids until one is above 100.
                var id = View.generateViewId()
                while (id <= 100) {
                    id = View.generateViewId()
                }
                container.id = id
                container.tag = mapId
                // The container must be in the hierarchy before the transaction runs, so the
                // fragment manager can find it by id. The mapId tag is what findFragmentByTag
                // matches later, on removal and on detach.
                addView(container, params)
                activity.supportFragmentManager.beginTransaction().add(container.id, mapFragment, mapId).commit()
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }

        private fun removeNativeMapView(event: String, callbackId: String?, result: Pair<String, Fragment>) {
            result.run {
                val mapId = first
                val mapFragment = second
                // Only the first child tagged with mapId is handled. It is hidden at once and
                // removed from the view later through post, and the fragment removal is committed
                // right after the loop.
                pageFragmentTags?.remove(mapId)
                val cnt = childCount
                for (i in 0 until cnt) {
                    val maybeTempView = getChildAt(i)
                    if (maybeTempView.tag == mapId) {
                        maybeTempView.visibility = View.GONE
                        maybeTempView.post {
                            removeView(maybeTempView)
                        }
                        break
                    }
                }
                activity.supportFragmentManager.beginTransaction().remove(mapFragment).commit()
                pageCore.invokeCallback(callbackId, apiOkString(event))
            }
        }

        // True when the page is no longer part of the activity's view tree.
        private fun isNotInDecorView(): Boolean {
            return !ViewFinder.containsView(activity.window.decorView as ViewGroup, pageCore)
        }
    }
}
