/*
 * Defines the contract a barcode-capable camera offers its host: state queries, setting
 * resolution, flash and zoom, callbacks for preview frames, scan results, photos and snapshots,
 * recording to a file, and the start, pause, resume and stop lifecycle. CameraStatus holds the
 * camera's configuration strings and a zoom index, converts between zoom values and indices in
 * steps of 0.1, and turns named frame sizes and resolutions into pixel sizes for the current
 * orientation. CameraHelper tells whether a camera's id is its device's front or back id.
 */
package com.syvonix.lib.applet.barcode

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import com.syvonix.lib.applet.cameraid.CameraIdProvider
import com.syvonix.lib.applet.utils.Size2
import com.google.zxing.Result
import java.io.File
import kotlin.math.min
import org.json.JSONObject

interface CameraApi<ID> {

    /**
     * 可以被打开使用
     */
    fun isReady(): Boolean

    /**
     * 是否正在被使用
     */
    fun isBusy(): Boolean

    /**
     * 是否正在扫码中
     */
    fun isScanning(): Boolean

    /**
     * 是否暂停中
     */
    fun isPaused(): Boolean

    /**
     * 是否已经启动了
     */
    fun isStarted(): Boolean

    /**
     * id of current camera
     */
    fun getId(): ID

    fun setResolution(resolution: String)

    fun setFlashMode(flashMode: String)

    fun zoomLevel(level: Float): Float

    fun setScanCallback(callback: ScanCallback?)

    fun addPreviewCallback(callback: PreviewCallback)

    fun removePreviewCallback(callback: PreviewCallback)

    fun setPhotoCallback(callback: ResultCallback<File>?)

    fun startRecording(file: File, media: JSONObject?)

    fun setSnapshotCallback(callback: ResultCallback<Bitmap?>)

    fun getStatus(): CameraStatus

    fun getDeviceIds(): CameraIdProvider.AvailableCameraIds<ID>

    /**
     * 打开相机
     */
    fun start()

    /**
     * 暂停相机
     * 页面切到后台
     */
    fun pause()

    /**
     * 恢复相机
     * 从暂停中恢复
     */
    fun resume()

    /**
     * 关闭相机
     */
    fun stop()

    interface PreviewCallback {
        fun onPreviewFrame(camera: CameraApi<*>, data: ByteArray, width: Int, height: Int)
    }

    interface ScanCallback {
        fun onScanResult(result: Result)
    }

    /**
     * Scans the frames of the camera it is added to: on its first frame it hands itself to the
     * camera's decoder, which reports each code it decodes (while the camera is in scan mode).
     */
    interface BaseScanCallback : PreviewCallback, ScanCallback {
        /**
         * Runs on every frame, not just the first, so the scan callback is set again each time;
         * the frame bytes and size are not read here.
         */
        override fun onPreviewFrame(camera: CameraApi<*>, data: ByteArray, width: Int, height: Int) {
            camera.setScanCallback(this)
        }
    }

    interface StatusListener {
        fun onStatusChanged(status: CameraStatus)
    }

    interface ResultCallback<T> {

        fun onSuccess(result: T)

        fun onError(error: Throwable)
    }

    class CameraStatus(
        val resolution: String = "medium",
        val mode: String = "normal",
        var flashMode: String = "auto",
        var frameSize: String = "medium",
    ) {

        /**
         * Highest index indexOfZoom may return; with the default 1, maxZoom and zoom both report
         * 0.2 until it is raised.
         */
        var maxZoomIndex: Int = 1
        private var zoomIndex: Int = 1

        val maxZoom: Float
            get() {
                return indexToZoom(maxZoomIndex)
            }

        val zoom: Float
            get() {
                return indexToZoom(zoomIndex)
            }

        fun isScanMode(): Boolean {
            return mode == "scanCode"
        }

        fun indexOfZoom(zoom: Float): Int {
            // Inverse of indexToZoom, truncated and clamped to 0..maxZoomIndex: zoom 2.0 gives
            // 2.0*10-1 = 19, then min(19, maxZoomIndex); zoom 0 gives -1, raised to 0.
            return min((zoom * 10 - 1).toInt().coerceAtLeast(0), maxZoomIndex)
        }

        fun applyZoomIndex(index: Int): Float {
            // Stores the index without the clamping indexOfZoom applies, so zoom reflects whatever
            // index is passed.
            this.zoomIndex = index
            return zoom
        }

        fun resolveSize(context: Context): Size2 {
            // Any orientation other than landscape, undefined included, uses the portrait table,
            // where height is the longer side.
            val map = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                frameSizeMapPortrait
            } else {
                frameSizeMapLandscape
            }
            // An unknown frameSize falls back to medium, e.g. 480x640 in portrait; both tables
            // contain a medium entry.
            return map[frameSize] ?: map["medium"]!!
        }

        fun computePreviewSize(context: Context, viewSize: Size2): Size2 {
            // 预览高度不超过屏幕高度, 且最多为 1565
            val maxHeight = context.resources.displayMetrics.heightPixels.coerceAtMost(1565)
            // Named resolutions take fixed heights, any other value asks for maxHeight, and every
            // choice is then capped at maxHeight.
            val height = (if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                when (resolution) {
                    "low" -> resolutionMapPortrait["low"]!!
                    "medium" -> resolutionMapPortrait["medium"]!!
                    else -> maxHeight
                }
            } else {
                when (resolution) {
                    "low" -> resolutionMapLandscape["low"]!!
                    "medium" -> resolutionMapLandscape["medium"]!!
                    else -> maxHeight
                }
            }).coerceAtMost(maxHeight)

            // Width keeps the view's aspect ratio: a 1080x1920 view at medium resolution on a
            // 2400-pixel-tall portrait screen gets height min(1440, 1565) = 1440 and width
            // 0.5625*1440 = 810.
            val ratio = viewSize.width.toFloat() / viewSize.height
            var width = (ratio * height).toInt()
            // 宽度取偶数
            if (width % 2 == 1) {
                // An odd truncated width is rounded up, e.g. 405 becomes 406.
                width += 1
            }
            return Size2(width, height)
        }

        /**
         * Compares only the four constructor strings; the zoom indices are ignored, so statuses
         * differing only in zoom are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CameraStatus) return false

            if (resolution != other.resolution) return false
            if (mode != other.mode) return false
            if (flashMode != other.flashMode) return false
            if (frameSize != other.frameSize) return false

            return true
        }

        override fun hashCode(): Int {
            // Uses the same four strings as equals, so equal statuses hash equally.
            var result = resolution.hashCode()
            result = 31 * result + mode.hashCode()
            result = 31 * result + flashMode.hashCode()
            result = 31 * result + frameSize.hashCode()
            return result
        }

        override fun toString(): String {
            return "CameraStatus(resolution=$resolution, mode=$mode, flashMode=$flashMode, frameSize=$frameSize)"
        }

        companion object {
            /**
             * Keyed by frameSize name; the landscape table holds the same sizes with width and
             * height swapped.
             */
            private val frameSizeMapPortrait: Map<String, Size2> by lazy {
                mapOf(
                    "small" to Size2(288, 384),
                    "medium" to Size2(480, 640),
                    "large" to Size2(720, 960)
                )
            }

            private val frameSizeMapLandscape: Map<String, Size2> by lazy {
                mapOf(
                    "small" to Size2(384, 288),
                    "medium" to Size2(640, 480),
                    "large" to Size2(960, 720)
                )
            }

            /**
             * Heights in pixels; resolution names missing here become maxHeight in
             * computePreviewSize.
             */
            private val resolutionMapPortrait: Map<String, Int> by lazy {
                mapOf(
                    "low" to 960,
                    "medium" to 1440
                )
            }

            private val resolutionMapLandscape: Map<String, Int> by lazy {
                mapOf(
                    "low" to 720,
                    "medium" to 1080
                )
            }

            fun indexToZoom(index: Int): Float {
                // Index 0 is zoom 0.1 and each step adds 0.1, so index 19 is 2.0.
                return (index + 1) / 10.0F
            }
        }
    }

    object CameraHelper {

        @JvmStatic
        fun <ID> isKnownDevice(camera: CameraApi<ID>): Boolean {
            // True only when the camera's id equals its device's back or front id.
            return camera.getId() == camera.getDeviceIds().facingBack
                    || camera.getId() == camera.getDeviceIds().facingFront
        }
    }

    companion object
}
