/*
 * Hosts a barcode camera on a SurfaceView and ties its lifecycle to the surface, the window and
 * the page's visibility. The camera is created lazily, tagged with camera, web view and page-core
 * ids, and opened when the surface is created with a CameraStatus built from the parameters.
 * Hiding the page or losing the surface pauses it, and detaching stops it and destroys it through
 * the host's CameraManager, where attaching added it.
 */
package com.syvonix.lib.applet.barcode

import android.annotation.SuppressLint
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera4.CameraManager
import com.syvonix.lib.applet.camera.CameraSurface
import com.syvonix.lib.applet.barcode.CameraApi.CameraStatus
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PipStateListener
import com.syvonix.lib.applet.utils.Size2

@SuppressLint("ViewConstructor")
class CameraView(private val pageCore: PageCore, cameraParams: CameraParams) :
    SurfaceView(pageCore.context), CameraSurface {

    /**
     * Looked up from the page's host on first use, at attach or detach.
     */
    private val cameraManager: CameraManager by lazy { CameraManager.getOrCreate(pageCore.host) }

    private val camera: BarcodeCamera by lazy {
        BarcodeCamera(context, this).apply {
            setParam(R.id.fin_applet_camera_id, cameraParams.cameraId)
            setParam(R.id.fin_applet_camera_webview_id, cameraParams.webviewId)
            setParam(R.id.fin_applet_camera_page_core_id, pageCore.getPageCoreId())
        }
    }

    private val onPageDisplayListener: PipStateListener by lazy {
        object : PipStateListener {
            override fun onPageHidden(closeType: String) {
                super.onPageHidden(closeType)
                camera.pause()
            }

            override fun onPageShown(openType: String) {
                super.onPageShown(openType)
                // Resumes only a camera that reports being paused.
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    private var stateCallback: StateCallback? = null

    init {
        holder.apply {
            addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Only devicePositionCompat equal to front picks the front id; any other value
                    // opens the back camera.
                    camera.open(
                        cameraId = if (cameraParams.devicePositionCompat == "front") {
                            camera.getDeviceIds().facingFront.toInt()
                        } else {
                            camera.getDeviceIds().facingBack.toInt()
                        },
                        status = CameraStatus(
                            resolution = cameraParams.resolutionCompat,
                            mode = cameraParams.mode,
                            flashMode = cameraParams.flash,
                            frameSize = cameraParams.frameSize
                        ),
                        listener = object : CameraApi.StatusListener {
                            override fun onStatusChanged(status: CameraStatus) {
                                // Read at each change, so a callback set after open still receives
                                // later changes, while changes before any callback is set are
                                // dropped.
                                stateCallback?.onStateChanged(camera, status)
                            }
                        }
                    )
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // Pauses rather than stops; stopping and destroying happen only in
                    // onDetachedFromWindow.
                    camera.pause()
                }
            })
        }
        // Registered at construction and removed on detach, so page visibility drives the camera
        // for the view's whole attached life.
        pageCore.addPipStateListener(onPageDisplayListener)
    }

    /**
     * Reports the view's laid-out size, which is 0x0 before layout.
     */
    override fun getSize(): Size2 {
        return Size2(width, height)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cameraManager.addCamera(camera)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pageCore.removePipStateListener(onPageDisplayListener)
        // The page listener is removed first so a later page show cannot resume the stopped
        // camera.
        camera.stop()
        cameraManager.destroy(camera)
    }

    override fun getSurface(): Surface {
        return holder.surface
    }

    fun setStateCallback(callback: StateCallback) {
        stateCallback = callback
    }

    interface StateCallback {
        fun onStateChanged(camera: CameraApi<*>, status: CameraStatus)
    }

    companion object {

    }
}
