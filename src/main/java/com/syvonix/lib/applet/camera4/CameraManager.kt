/*
 * Tracks the cameras opened in one host activity as a stack whose last element is the active
 * camera, plus per-view-id hide flags, hide parameters and pending JSON parameters. getOrCreate
 * hands out one instance per activity through ObjectCache. Adding a camera pauses the one below
 * it, and destroying the top camera resumes the next; listeners are told of each change. A host
 * lifecycle observer pauses and resumes the top camera and, on destroy, stops every camera and
 * drops all listeners.
 */
package com.syvonix.lib.applet.camera4

import android.Manifest
import androidx.collection.SparseArrayCompat
import com.syvonix.lib.applet.barcode.CameraApi
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraHideParams
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.ObjectCache
import org.json.JSONObject
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList

internal class CameraManager private constructor(private val host: Host) {
    private val cameras = LinkedList<CameraApi<*>>()
    /**
     * Copy-on-write, so each notification loop iterates a snapshot and listeners may add or remove
     * listeners during a callback.
     */
    private val listeners = CopyOnWriteArrayList<CameraListener>()
    private val isHideCamera = SparseArrayCompat<Boolean>()
    private val hideParams = SparseArrayCompat<CameraHideParams>()
    private val pendingParams = SparseArrayCompat<JSONObject>()

    val isActive: Boolean
        get() = cameras.isNotEmpty()
    val current: CameraApi<*>?
        get() = cameras.lastOrNull()

    init {
        host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                releaseAll()
            }

            override fun onResume() {
                // Without camera permission nothing resumes; a paused top camera resumes and the
                // current page receives onCameraInitDone with its maxZoom.
                if (!host.activity.isPermissionGranted(Manifest.permission.CAMERA)) return
                val current = current ?: return
                if (current.isPaused()) {
                    current.resume()
                    host.currentPage?.pageCore?.publishEvent(
                            "onCameraInitDone", JSONObject().put("maxZoom", current.getStatus().maxZoom).toString())
                }
            }

            override fun onPause() {
                if (!host.activity.isPermissionGranted(Manifest.permission.CAMERA)) return
                if (!isActive) return
                // The two checks are independent: a ready camera loses its photo callback, and a
                // busy camera is paused.
                if (current?.isReady() == true) {
                    current?.setPhotoCallback(null)
                }
                if (current?.isBusy() == true) {
                    current?.pause()
                }
            }
        })
    }

    /**
     * 返回对应view id是否隐藏camera，第一次会返回false
     */
    fun isHideCamera(id: Int): Boolean {
        return isHideCamera.get(id, false)
    }

    fun setHideCamera(id: Int, isHide: Boolean) {
        // Only true is stored; false removes the entry, which then reads back as the default
        // false.
        if (isHide) {
            isHideCamera.put(id, isHide)
        } else {
            isHideCamera.delete(id)
        }
    }

    fun getHideParams(id: Int): CameraHideParams {
        // Created on first access with an empty value and stored, so later calls return the same
        // object until clearHideCamera removes it.
        var params = hideParams[id]
        if (params == null) {
            params = CameraHideParams("")
            hideParams.put(id, params)
        }
        return params
    }

    fun clearHideCamera(id: Int) {
        // Removes only the hide parameters; the hide flag for this id is left as it is.
        hideParams.delete(id)
    }

    fun getPendingParams(id: Int): JSONObject? {
        return pendingParams[id]
    }

    fun setPendingParams(id: Int, params: JSONObject) {
        pendingParams.put(id, params)
    }

    fun addCamera(camera: CameraApi<*>) {
        // A camera already in the stack is ignored: it does not move to the top and listeners are
        // not notified.
        if (cameras.contains(camera)) return
        if (cameras.isNotEmpty()) {
            cameras.last().pause()
        }
        cameras.add(camera)
        listeners.forEach {
            it.onCameraAdded(camera)
        }
    }

    fun destroy(camera: CameraApi<*>) {
        // Checked before removal, because only removing the top camera resumes the one below;
        // listeners are notified even if the camera was not in the stack.
        val isCurrent = camera == current
        cameras.remove(camera)
        if (isCurrent) {
            if (cameras.isNotEmpty()) {
                cameras.last().resume()
            }
        }
        listeners.forEach {
            it.onCameraRemoved(camera)
        }
    }

    private fun releaseAll() {
        // Stops cameras from the top of the stack down to the bottom.
        for (i in cameras.size - 1 downTo 0) {
            cameras[i].stop()
        }
        cameras.clear()
        listeners.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : CameraApi<*>> getCurrentAs(): T? {
        // T is erased, so as? does not check against T; a wrong T surfaces as a ClassCastException
        // where the caller uses the result.
        return current as? T
    }

    interface CameraListener {
        fun onCameraAdded(camera: CameraApi<*>)
        fun onCameraRemoved(camera: CameraApi<*>)
    }

    companion object {
        private val instances = HashMap<String, CameraManager>()

        fun getOrCreate(host: Host): CameraManager {
            return ObjectCache.getOrCreate(host.activity, instances) {
                CameraManager(host)
            }
        }
    }
}
