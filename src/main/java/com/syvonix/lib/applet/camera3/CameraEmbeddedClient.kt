/*
 * Hosts a camera preview embedded in a page's web view. The widget framework reports an on-page
 * rectangle and a rendering surface. Once both are present, the client asks for the applet camera
 * scope and then the system camera permission before it opens the camera. The client acts as the
 * surface provider for the camera it creates: the camera reads the size from currentRect and draws
 * to the stored surface. Opening registers the camera with the host's CameraManager and publishes
 * a result event named from cameraId. Page hide and show events pause and resume the camera, and
 * destroy stops and releases it if it was opened.
 */
package com.syvonix.lib.applet.camera3

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import com.syvonix.lib.applet.camera4.CameraManager
import com.syvonix.lib.applet.barcode.CameraApi
import com.syvonix.lib.applet.barcode.BarcodeCamera
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PipStateListener
import com.syvonix.lib.applet.embedded.EmbeddedClient
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.Size2
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class CameraEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedClient(pageCore, params, widget), CameraSurfaceProvider {

    /**
     * Obtained from the page's host through getOrCreate. Opened cameras are added to this manager
     * and released through it.
     */
    private val cameraManager: CameraManager by lazy {
        CameraManager.getOrCreate(pageCore.host)
    }

    /**
     * Parsed from the JSON in the widget's "data" parameter on first use, then reused for every
     * later read.
     */
    private val cameraParams: CameraParams by lazy {
        gSon.fromJson(params["data"], CameraParams::class.java)
    }

    /**
     * permissionRequested makes the authorization flow run at most once per client. cameraOpened
     * decides whether a rect change restarts the camera or starts the permission flow, and whether
     * onDestroy releases the camera.
     */
    private var permissionRequested = false
    private var cameraOpened = false

    private var surface: Surface? = null

    /**
     * currentRect is the size that getSize reports to the camera. pendingRect holds the latest
     * converted rect so it can be compared with currentRect before the new size is committed.
     */
    private val currentRect: Rect = Rect()
    private val pendingRect: Rect = Rect()

    private val context: Context
        get() = getPageCore().context

    /**
     * Passes this client as the camera's surface provider and tags the camera with the camera, web
     * view and page core ids.
     */
    private val camera: BarcodeCamera by lazy {
        BarcodeCamera(context, this).also {
            it.setParam(R.id.fin_applet_camera_id, cameraParams.cameraId)
            it.setParam(R.id.fin_applet_camera_webview_id, cameraParams.webviewId)
            it.setParam(R.id.fin_applet_camera_page_core_id, pageCore.getPageCoreId())
        }
    }

    /**
     * Pauses the camera when the page is hidden, and on show resumes it only if it is currently
     * paused.
     */
    private val onPageCoreDisplayListener: PipStateListener by lazy {
        object : PipStateListener {
            override fun onPageHidden(closeType: String) {
                super.onPageHidden(closeType)
                camera.pause()
            }

            override fun onPageShown(openType: String) {
                super.onPageShown(openType)
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    /**
     * Registered here and removed in onDestroy, so the listener lives exactly as long as the
     * client.
     */
    init {
        pageCore.addPipStateListener(onPageCoreDisplayListener)
    }

    override fun getSize(): Size2 {
        return Size2(currentRect.width(), currentRect.height())
    }

    /**
     * The non-null assertion throws if this is called before onSurfaceCreated has stored a
     * surface. startCamera runs only after requestCameraPermission has found a surface.
     */
    override fun getSurface(): Surface {
        return surface!!
    }

    override fun getCameraId(): String {
        return camera.getId().toString()
    }

    override fun onDestroy() {
        super.onDestroy()

        getPageCore().removePipStateListener(onPageCoreDisplayListener)

        if (cameraOpened) {
            camera.stop()
            cameraManager.destroy(camera)
        }
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)

        rect ?: return

        // The rect arrives in dp and is converted to pixels edge by edge before any comparison.
        pendingRect.set(
            rect.left.dpToPx(context),
            rect.top.dpToPx(context),
            rect.right.dpToPx(context),
            rect.bottom.dpToPx(context),
        )
        // Once the camera is open, only a size change matters. Moving the rect from (0,0,100,50)
        // to (20,30,120,80) keeps width 100 and height 50, so nothing happens.
        if (cameraOpened) {
            if (pendingRect.width() != currentRect.width() ||
                pendingRect.height() != currentRect.height()) {

                currentRect.set(pendingRect)

                if (camera.isBusy()) {
                    camera.start()
                }
            }
        } else {
            // Before the camera opens, every rect is accepted. The permission attempt returns
            // early while the surface is missing or the rect is empty.
            currentRect.set(pendingRect)

            requestCameraPermission()
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)

        surface ?: return

        // Whichever of the surface or a non-empty rect arrives second is the call that gets past
        // the checks in requestCameraPermission.
        this.surface = surface

        requestCameraPermission()
    }

    private fun startCamera() {
        // "front" selects the second id of the pair. Any other value, including "back" or null,
        // selects the first.
        val cameraId = when (cameraParams.devicePosition) {
            "front" -> {
                camera.getCameraIds().second
            }
            else -> {
                camera.getCameraIds().first
            }
        }

        val cameraStatus = CameraApi.CameraStatus(
            cameraParams.resolutionCompat,
            cameraParams.mode,
            cameraParams.flash,
            cameraParams.frameSize
        )

        // The camera is added to the manager before it opens, so the status callback can reach it
        // through current.
        cameraManager.addCamera(camera)
        // On each status change, publishes the ok event with maxZoom, attaches a scan handler in
        // scan mode, and records the hide flag for this web view. If the camera is hidden, it
        // pauses the manager's current camera.
        camera.open(cameraId, cameraStatus, object : CameraApi.StatusListener {
            override fun onStatusChanged(status: CameraApi.CameraStatus) {
                val data = JSONObject().also {
                    it.put("errMsg", "insertCamera:ok")
                    it.put("maxZoom", status.maxZoom)
                }
                getPageCore().publishEvent(EmbeddedManager.eventNameOf(cameraParams.cameraId), data.toString())

                if (status.isScanMode()) {
                    camera.addPreviewCallback(ScanCodeHandler(getPageCore()))
                }

                cameraManager.apply {
                    setHideCamera(cameraParams.webviewId, cameraParams.hide)

                    if (cameraParams.hide) {
                        current?.pause()
                    }
                }
            }
        })

        // Set as soon as open is issued, not when the status callback arrives.
        cameraOpened = true
    }

    // surface 与尺寸都就绪后才申请授权，且只申请一次
    private fun requestCameraPermission() {
        if (surface == null) {
            return
        }

        if (currentRect.isEmpty) {
            return
        }

        if (permissionRequested) {
            return
        }

        // Set before posting, so a second call made before the posted block runs already returns
        // early.
        permissionRequested = true

        // Runs on the main thread. checkPermissions needs the page context to be an Activity.
        MainThreadHandler.get().post {
            val page = getPageCore()
            val host = page.host
            val context = context
            val appId = host.appId
            val scopeManager = AppletScopeManager(context, appId)

            val request = ScopeRequest()
            request.addScope("scope.camera")

            // Each failure publishes a distinct errMsg: auth deny when the scope is refused,
            // unauthorized when it is denied in the permission check, and unauthorized
            // disableauthorized when the system permission is denied.
            scopeManager.requestScope(host, request) { accept ->
                if (accept) {
                    checkPermissions(
                        context as Activity, Manifest.permission.CAMERA,
                        onGranted = {
                            scopeManager.authResultCallback("scope.camera", true)

                            startCamera()
                        },
                        onDenied = {
                            scopeManager.authResultCallback("scope.camera", false)

                            getPageCore().publishEvent(
                                EmbeddedManager.eventNameOf(cameraParams.cameraId),
                                JSONObject().put("errMsg", "insertCamera:fail unauthorized").toString()
                            )
                        },
                        onDisabledRequest = {
                            scopeManager.authResultCallback("scope.camera", false)

                            getPageCore().publishEvent(
                                EmbeddedManager.eventNameOf(cameraParams.cameraId),
                                JSONObject().put("errMsg", "insertCamera:fail unauthorized disableauthorized").toString()
                            )
                        }
                    )
                } else {
                    scopeManager.authResultCallback("scope.camera", false)

                    getPageCore().publishEvent(
                        EmbeddedManager.eventNameOf(cameraParams.cameraId),
                        JSONObject().put("errMsg", "insertCamera:fail auth deny").toString()
                    )
                }
            }

            permissionRequested = true
        }
    }
}
