/*
 * Drives one legacy android.hardware.Camera for a page. open or start picks the camera id and
 * status, configure sizes the preview and applies flash, and the running preview streams NV21
 * frames into onFrame. Each frame is kept for snapshots and recording and passed to the registered
 * frame listeners; in scan mode it is also handed to a worker thread for ZXing decoding, and the
 * result is posted back on the main thread. An IDLE/STARTED/PAUSED/STOPPED state gates pause,
 * resume, photos and recording, and stop releases the camera so start can open it again, which is
 * how switching cameras and changing resolution work.
 */
package com.syvonix.lib.applet.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaCodecInfo
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.WindowManager
import com.google.zxing.Result
import com.syvonix.lib.applet.audio.config.SimpleAudioConfig
import com.syvonix.lib.applet.camera.recorder.Recorder
import com.syvonix.lib.applet.camera.recorder.video.VideoEncodeResult
import com.syvonix.lib.applet.camera.recorder.video.VideoEncoder
import com.syvonix.lib.applet.camera.CameraOrientation
import com.syvonix.lib.applet.camera.CameraSurface
import com.syvonix.lib.applet.camera.PreviewSizeSelector
import com.syvonix.lib.applet.cameraid.CameraIdProvider
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * The page's camera on Android's Camera: preview on the [CameraSurface], zoom, flash, photos,
 * preview frames for frame listeners and, in scan mode, ZXing decoding of the frames.
 */
@Suppress("DEPRECATION")
class BarcodeCamera(private val context: Context, private val surface: CameraSurface) :
    CameraApi<Int>, CameraIdProvider<Int> {

    companion object {
        private const val TAG = "BarcodeCamera"
    }

    private enum class State { IDLE, STARTED, PAUSED, STOPPED }

    /**
     * Free-form values stored by setParam and read back by getParam; nothing else in this class
     * reads them.
     */
    private val params = HashMap<Int, Any?>()
    private val previewCallbacks = ArrayList<CameraApi.PreviewCallback>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created on the first scan decode.
     */
    private val decoder: BarcodeDecoder by lazy { BarcodeDecoder(true, true) }

    private var camera: Camera? = null
    private var cameraId = -1
    private var state = State.IDLE
    private var status = CameraApi.CameraStatus()
    private var statusListener: CameraApi.StatusListener? = null
    private var scanCallback: CameraApi.ScanCallback? = null
    private var photoCallback: CameraApi.ResultCallback<File>? = null
    private var snapshotCallback: CameraApi.ResultCallback<Bitmap?>? = null
    private var previewTexture: SurfaceTexture? = null
    /**
     * The most recent preview frame, read by snapshots and by the recorder's frame supplier;
     * frameWidth and frameHeight give its size.
     */
    private var lastFrame: ByteArray? = null
    private var frameWidth = 0
    private var frameHeight = 0

    /**
     * Set before a decode thread starts and cleared when it ends, so frames that arrive meanwhile
     * skip decoding instead of queueing more threads.
     */
    @Volatile
    private var decoding = false

    fun setParam(key: Int, value: Any?) {
        params[key] = value
    }

    fun getParam(key: Int): Any? = params[key]

    /**
     * Keeps the first front-facing and the first back-facing id; a side with no camera stays -1,
     * so getDefaultId gives -1 on a device without a back camera.
     */
    override fun getAvailableIds(): CameraIdProvider.AvailableCameraIds<Int> {
        var front = -1
        var back = -1
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && front < 0) {
                front = id
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && back < 0) {
                back = id
            }
        }
        return CameraIdProvider.AvailableCameraIds(front, back)
    }

    override fun getDefaultId(): Int = getAvailableIds().facingBack

    override fun isIdAvailable(id: Int): Boolean = id >= 0 && id < Camera.getNumberOfCameras()

    override fun getDeviceIds(): CameraIdProvider.AvailableCameraIds<Int> = getAvailableIds()

    /**
     * Opens the camera with the status the page asked for; the listener hears the status once the
     * preview runs.
     */
    fun open(cameraId: Int, status: CameraApi.CameraStatus, listener: CameraApi.StatusListener?) {
        this.cameraId = cameraId
        this.status = status
        this.statusListener = listener
        start()
    }

    /**
     * True when the id is valid and the camera is not currently previewing, which includes after
     * pause and after stop.
     */
    override fun isReady(): Boolean = state != State.STARTED && isIdAvailable(cameraId)

    override fun isBusy(): Boolean = state == State.STARTED || state == State.PAUSED

    override fun isScanning(): Boolean = state == State.STARTED && status.isScanMode()

    override fun isPaused(): Boolean = state == State.PAUSED

    override fun isStarted(): Boolean = state == State.STARTED

    override fun getId(): Int = cameraId

    override fun getStatus(): CameraApi.CameraStatus = status

    /**
     * Opens the camera and starts its preview; an unavailable camera is logged and left closed.
     */
    override fun start() {
        if (state == State.STARTED) {
            return
        }
        if (!isIdAvailable(cameraId)) {
            FLog.e(TAG, "no camera $cameraId")
            return
        }
        // Camera.open throws a RuntimeException when the camera is in use or cannot be reached;
        // the state then stays as it was and no listener is told.
        val opened = try {
            Camera.open(cameraId)
        } catch (e: RuntimeException) {
            FLog.e(TAG, "open camera $cameraId failed", e)
            return
        }
        camera = opened
        configure(opened)
        // A SurfaceView shows the preview on screen; any other surface gets an off-screen
        // SurfaceTexture so the preview, and with it the frame callback, can still run.
        val view = surface as? SurfaceView
        if (view != null) {
            opened.setPreviewDisplay(view.holder)
        } else {
            val texture = SurfaceTexture(0)
            previewTexture = texture
            opened.setPreviewTexture(texture)
        }
        // Registered before startPreview so the first frame already reaches onFrame.
        opened.setPreviewCallback { data, _ -> onFrame(data) }
        opened.startPreview()
        state = State.STARTED
        statusListener?.onStatusChanged(status)
    }

    private fun configure(camera: Camera) {
        val parameters = camera.parameters
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val sizes = parameters.supportedPreviewSizes
        if (!sizes.isNullOrEmpty()) {
            // The size the status asks for is matched against the supported sizes by
            // PreviewSizeSelector; with no supported-size list the camera keeps its default size.
            val wanted = status.resolveSize(context)
            val size = PreviewSizeSelector.chooseSize(display, cameraId, sizes, wanted.width, wanted.height)
            parameters.setPreviewSize(size.width, size.height)
        }
        if (parameters.isZoomSupported) {
            status.maxZoomIndex = 9
        } else {
            status.maxZoomIndex = 0
        }
        applyFlash(parameters, status.flashMode)
        camera.parameters = parameters
        camera.setDisplayOrientation(CameraOrientation.getCameraDisplayOrientation(display, cameraId))
        // Read back after the parameters are set, so frameWidth and frameHeight match the frames
        // the camera actually delivers, which decoding, snapshots and recording all rely on.
        val previewSize = camera.parameters.previewSize
        if (previewSize != null) {
            frameWidth = previewSize.width
            frameHeight = previewSize.height
        }
    }

    private fun applyFlash(parameters: Camera.Parameters, flashMode: String) {
        // Unknown strings fall back to auto; a mode the camera does not list is not set, so the
        // current mode stays.
        val mode = when (flashMode) {
            "on" -> Camera.Parameters.FLASH_MODE_ON
            "off" -> Camera.Parameters.FLASH_MODE_OFF
            "torch" -> Camera.Parameters.FLASH_MODE_TORCH
            else -> Camera.Parameters.FLASH_MODE_AUTO
        }
        if (parameters.supportedFlashModes?.contains(mode) == true) {
            parameters.flashMode = mode
        }
    }

    /**
     * One NV21 preview frame: kept for snapshots, handed to the frame listeners and, in scan mode,
     * decoded on a worker thread (one frame at a time).
     */
    private fun onFrame(data: ByteArray) {
        lastFrame = data
        val width = frameWidth
        val height = frameHeight
        // Iterates over a copy so a listener may add or remove listeners from inside its callback.
        previewCallbacks.toList().forEach { it.onPreviewFrame(this, data, width, height) }
        val callback = scanCallback ?: return
        // Frames skip decoding while one decode is running, outside scan mode, or before the
        // preview size is known.
        if (!status.isScanMode() || decoding || width <= 0 || height <= 0) {
            return
        }
        decoding = true
        Thread {
            val result = decodeFrame(data, width, height)
            // Cleared before the result is posted, so the next frame may start decoding while the
            // result is delivered.
            decoding = false
            if (result != null) {
                mainHandler.post { callback.onScanResult(result) }
            }
        }.start()
    }

    private fun decodeFrame(data: ByteArray, width: Int, height: Int): Result? {
        // The first width*height bytes of an NV21 frame are the luminance plane; a shorter buffer
        // cannot hold it.
        if (data.size < width * height) {
            return null
        }
        // Each luminance byte becomes an opaque gray ARGB pixel, e.g. 0x80 gives 0xFF808080; the
        // chroma bytes after the plane are ignored.
        val pixels = IntArray(width * height) { i ->
            val y = data[i].toInt() and 0xff
            (0xff shl 24) or (y shl 16) or (y shl 8) or y
        }
        return decoder.decode(width, height, pixels)
    }

    override fun pause() {
        if (state == State.STARTED) {
            camera?.stopPreview()
            state = State.PAUSED
        }
    }

    override fun resume() {
        if (state == State.PAUSED) {
            camera?.startPreview()
            state = State.STARTED
        }
    }

    /**
     * Clearing the preview callback before release stops frames from reaching onFrame; stop works
     * from any state and leaves the camera reopenable by start.
     */
    override fun stop() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        previewTexture?.release()
        previewTexture = null
        state = State.STOPPED
    }

    /**
     * Opens the other camera with the same status.
     */
    fun switchCamera(cameraId: Int) {
        // Switching to the id already in use does nothing.
        if (cameraId == this.cameraId) {
            return
        }
        stop()
        this.cameraId = cameraId
        start()
    }

    fun getCameraIds(): Pair<Int, Int> = getAvailableIds().let { Pair(it.facingBack, it.facingFront) }

    /**
     * A resolution preset for the preview: "low", "medium" or "high".
     */
    override fun setResolution(resolution: String) {
        val old = status
        // Rebuilds the status, carrying over the mode, flash mode, frame size, zoom range and
        // current zoom; a running camera is restarted so configure picks a preview size for the
        // new preset.
        status = CameraApi.CameraStatus(resolution, old.mode, old.flashMode, old.frameSize).also {
            it.maxZoomIndex = old.maxZoomIndex
            it.applyZoomIndex(old.indexOfZoom(old.zoom))
        }
        if (state == State.STARTED) {
            stop()
            start()
        }
    }

    override fun setFlashMode(flashMode: String) {
        // Stored on the status even with no open camera, so configure applies it on the next
        // start.
        status.flashMode = flashMode
        val camera = camera ?: return
        val parameters = camera.parameters
        applyFlash(parameters, flashMode)
        camera.parameters = parameters
    }

    /**
     * Zoom from 0.1 to the status's maxZoom, in steps of 0.1; gives the zoom that was set.
     */
    override fun zoomLevel(level: Float): Float {
        val index = status.indexOfZoom(level)
        val zoom = status.applyZoomIndex(index)
        val camera = camera ?: return zoom
        val parameters = camera.parameters
        if (parameters.isZoomSupported && status.maxZoomIndex > 0) {
            // Maps the zoom index onto the camera's own zoom steps with integer arithmetic, e.g. a
            // camera maxZoom of 30, index 3 and maxZoomIndex 9 give 30*3/9 = 10.
            parameters.zoom = parameters.maxZoom * index / status.maxZoomIndex
            camera.parameters = parameters
        }
        return zoom
    }

    override fun setScanCallback(callback: CameraApi.ScanCallback?) {
        scanCallback = callback
    }

    override fun addPreviewCallback(callback: CameraApi.PreviewCallback) {
        if (!previewCallbacks.contains(callback)) {
            previewCallbacks.add(callback)
        }
    }

    override fun removePreviewCallback(callback: CameraApi.PreviewCallback) {
        previewCallbacks.remove(callback)
    }

    /**
     * Takes a photo at once; the callback gets the JPEG file in the app's cache folder, or the
     * error when the camera isn't running.
     */
    override fun setPhotoCallback(callback: CameraApi.ResultCallback<File>?) {
        // A null callback returns before anything is stored, so the earlier photo callback is kept
        // and no picture is taken.
        photoCallback = callback ?: return
        val camera = camera
        if (camera == null || state != State.STARTED) {
            callback.onError(IllegalStateException("camera is not started"))
            return
        }
        // Only the JPEG callback is given; the file is named by the current time in milliseconds,
        // and any error writing it goes to onError.
        camera.takePicture(null, null) { data, cam ->
            try {
                val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { it.write(data) }
                callback.onSuccess(file)
            } catch (e: Exception) {
                callback.onError(e)
            }
            // takePicture stops the preview, so it is restarted here unless the camera was paused
            // or stopped in the meantime.
            if (state == State.STARTED) {
                cam.startPreview()
            }
        }
    }

    /**
     * Records the camera's preview frames (the video track) and the microphone (the audio track)
     * into the file through the recorder, once its encoders are configured; the audio bit rate comes
     * from media's data.audioBitrate.
     */
    override fun startRecording(file: File, media: JSONObject?) {
        if (camera == null || state != State.STARTED) {
            throw IllegalStateException("camera is not started")
        }
        // One recording at a time; activeRecorder is set before prepare, so a second call fails at
        // once even while the encoders are still being set up.
        if (activeRecorder != null) {
            throw IllegalStateException("is recording")
        }
        val width = frameWidth
        val height = frameHeight
        val recorder = Recorder()
        activeRecorder = recorder
        try {
            recorder.prepare(SimpleAudioConfig(media), object : VideoEncoder.VideoEncoderCallback {
                // Bit rate starts at width*height*4 (e.g. 1280x720 gives 3686400) and frame rate
                // at 30, each clamped to the encoder's supported range; video frames are pulled
                // from lastFrame.
                override fun configure(capabilities: MediaCodecInfo.VideoCapabilities): VideoEncodeResult =
                    VideoEncodeResult(
                        width,
                        height,
                        capabilities.bitrateRange.clamp(width * height * 4),
                        capabilities.supportedFrameRates.clamp(30)
                    ) { lastFrame }
            }) {
                // A recording stopped before its encoders were ready is not started.
                if (activeRecorder === it) {
                    it.start(file) { startFrames -> startFrames() }
                    // Marks that stopRecording has a running recording to stop.
                    recordingStarted = true
                }
            }
        } catch (e: Exception) {
            // Clears the slot so a later startRecording can try again, then rethrows to the
            // caller.
            activeRecorder = null
            throw e
        }
    }

    private var activeRecorder: Recorder? = null
    private var recordingStarted = false

    /**
     * Ends the recording that [startRecording] began; [callback] gets the video file, or null when
     * nothing was written (a recording shorter than the recorder keeps). False when no recording
     * runs.
     */
    fun stopRecording(callback: (File?) -> Unit): Boolean {
        val recorder = activeRecorder ?: return false
        activeRecorder = null
        // Before the encoders are ready there is nothing to stop, so the call returns false; the
        // slot is already cleared, which keeps the pending ready callback from starting and lets a
        // new recording begin.
        if (!recordingStarted) {
            return false
        }
        recordingStarted = false
        // The recorder's file is passed on only if it exists as a regular file; otherwise the
        // callback gets null.
        recorder.stop { callback(it.takeIf { file -> file.isFile }) }
        return true
    }

    /**
     * The last preview frame as a bitmap (null before the first frame).
     */
    override fun setSnapshotCallback(callback: CameraApi.ResultCallback<Bitmap?>) {
        snapshotCallback = callback
        val frame = lastFrame
        // frameWidth <= 0 means no preview size is known yet.
        if (frame == null || frameWidth <= 0) {
            callback.onSuccess(null)
            return
        }
        val yuv = android.graphics.YuvImage(frame, android.graphics.ImageFormat.NV21, frameWidth, frameHeight, null)
        val out = java.io.ByteArrayOutputStream()
        // The NV21 frame is compressed to JPEG at quality 90 and decoded back, since YuvImage only
        // converts to JPEG and not directly to a Bitmap.
        yuv.compressToJpeg(android.graphics.Rect(0, 0, frameWidth, frameHeight), 90, out)
        val bytes = out.toByteArray()
        callback.onSuccess(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }
}
