/*
 * Records camera frames on a dedicated looper thread and delivers them to the JS side in one of
 * two ways, chosen at start. With the async engine, each frame's bytes go straight to the engine.
 * Otherwise frames are appended to a temp file shared by all recorders and announced to the
 * service bridge as temp URLs that point at each frame's byte range. pushFrame posts frames to the
 * worker's handler, which forwards or caches them, and takeFrame sends one queued URL. stop posts
 * a stop message that closes the stream and ends the looper, then schedules the file's deletion.
 */
package com.syvonix.lib.applet.camera2

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import threading.WorkerThread
import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import org.json.JSONObject

class CameraFrameRecorder(private val host: Host, private val event: String) {

    private val activity = host.activity
    /**
     * Holds the URL, width and height of each cached frame; the worker fills it and takeFrame
     * drains it one entry at a time.
     */
    private val frameQueue = LinkedBlockingDeque<Triple<String, Int, Int>>()
    private var recording: Boolean = false
    private var handler: Handler? = null
    private var cacheFile: File? = null
    /**
     * Bytes free on the data directory when recording started; the cache refuses further frames
     * once the file reaches half of this.
     */
    private var freeSpace: Long = 0
    /**
     * Largest frame size seen in direct mode, so the engine buffer is regrown only when a bigger
     * frame arrives.
     */
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0
    // With the async JS engine frames go straight to the engine, otherwise they are cached in a temp file
    private var directMode: Boolean = false
    /**
     * Written by start and cleared on the worker thread, hence volatile.
     */
    @Volatile
    private var cacheStream: FileOutputStream? = null

    fun isRecording() = recording

    @Throws(FileNotFoundException::class)
    fun start() {
        // A second start while recording is ignored, keeping the existing worker and file.
        if (recording) {
            return
        }

        directMode = host.jsRuntime().engineConfig().useAsyncEngine()
        if (!directMode) {
            val cacheFile = FinFileResourceUtil.getTempFinFile(activity, host.appConfig, "cameraframe.tmp")
            // Old data is removed so frame offsets begin at zero; the stream then appends.
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            cacheStream = FileOutputStream(cacheFile, true)
            this.cacheFile = cacheFile

            freeSpace = StatFs(Environment.getDataDirectory().absolutePath).availableBytes
            frameQueue.clear()
            // Bumping the shared counter makes any deletion still pending from an earlier stop
            // skip this reused file.
            recordingsStarted++
        }

        recording = true
        startWorker()
    }

    fun pushFrame(rawFrame: ByteArray, width: Int, height: Int) {
        if (directMode) {
            val jsEngine = host.jsEngine as J2V8Engine
            // For example, a first 640x480 frame reserves 640*480*4 = 1,228,800 bytes, and later
            // frames of that size or smaller reuse the buffer.
            if (width > frameWidth || height > frameHeight) {
                jsEngine.ensureFrameBuffer(width * height * 4)
                frameWidth = width
                frameHeight = height
            }
        }
        // Frames that arrive before the worker has created its handler are dropped.
        handler?.apply {
            val msg = obtainMessage()
            msg.obj = rawFrame
            val data = Bundle()
            data.putInt("width", width)
            data.putInt("height", height)
            val deviceOrientation = activity.screenOrientation()
            data.putInt("deviceOrientation", deviceOrientation)
            msg.data = data
            msg.sendToTarget()
        }
    }

    /**
     * Runs on its own thread and sends at most one queued frame to the service bridge. It then
     * reports success on the UI thread to an ApiCallback2 that has not yet completed.
     */
    fun takeFrame(callback: ICallback?) {
        WorkerThread {
            // This polls up to ten times at 200 ms, then takes a frame only if one is queued.
            for (index in 0 until 10) { // Wait up to 2 secs for a frame
                if (frameQueue.isEmpty()) {
                    Thread.sleep(200)
                }
            }
            val next = frameQueue.poll()
            if (next != null) {
                val json = JSONObject().apply {
                    put("url", next.first)
                    put("width", next.second)
                    put("height", next.third)
                }
                sendToServiceBridge(json)
            }

            activity.runOnUiThread {
                if (callback != null) {
                    when (callback) {
                        is ApiModule.ApiCallback2 -> {
                            if (!callback.isCompleted()) {
                                callback.onSuccess(apiOk("cameraFrameListenerRemove"))
                            }
                        }
                    }
                }
            }
        }.start()
    }

    private fun sendToServiceBridge(json: JSONObject) {
        host.sendToServiceJSBridge("cameraFrameListener", json.toString(), 0, null)
    }

    private fun forwardToEngine(bs: ByteArray, width: Int, height: Int) {
        val jsEngine = host.jsEngine as J2V8AsyncEngine
        jsEngine.sendFrameData("camera", bs, width, height)
    }

    fun stop() {
        // The stream travels inside the message, so the worker closes the stream that belonged to
        // this recording even if a later start has already opened a new one.
        handler?.apply {
            val msg = obtainMessage()
            msg.arg1 = -1
            msg.obj = cacheStream
            msg.sendToTarget()
        }
        recording = false
        frameWidth = 0
        frameHeight = 0

        // The file is deleted 1000 ms later on the main thread, whenever the worker handles the
        // stop message, unless a new recording, in this or another recorder, has started by then.
        val started = recordingsStarted
        MainThreadHandler.get().postDelayed({
            if (recordingsStarted == started) {
                cacheFile?.delete()
            }
        }, 1000)
    }

    private fun startWorker() {
        WorkerThread {
            Looper.prepare()
            val looper = Looper.myLooper() ?: return@WorkerThread
            handler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    // An arg1 of -1 marks the stop message, which is sent either by stop or by the
                    // check after the handler is built.
                    if (msg.arg1 == -1) {
                        if (host.jsRuntime().engineConfig().useAsyncEngine()) {
                            val jsEngine = host.jsEngine as J2V8AsyncEngine
                            jsEngine.releaseFrameBuffer()
                        }

                        (msg.obj as? FileOutputStream)?.apply {
                            if (cacheStream === this) {
                                cacheStream = null
                            }
                            close()
                        }

                        // The field is cleared only if it still refers to this handler and not to
                        // one from a newer worker.
                        if (handler === this) {
                            handler = null
                        }
                        looper.quit()

                        return
                    }

                    val data = msg.obj as? ByteArray
                    val deviceOrientation = msg.data.getInt("deviceOrientation")
                    val originWidth = msg.data.getInt("width")
                    val originHeight = msg.data.getInt("height")
                    if (host.jsRuntime().engineConfig().useAsyncEngine()) {
                        if (data != null) {
                            forwardToEngine(data, originWidth, originHeight)
                        }
                    } else {
                        // 放最后写入数据超过Environment.getDataDirectory()的50%，通知上层进程禁止录制
                        val length = cacheFile?.length() ?: 0L
                        // The size is checked before writing, so once the limit is reached, each
                        // further frame is dropped and an error is sent instead. With 8 GB free at
                        // start, the limit is 4 GB.
                        if (length >= freeSpace / 2) {
                            val json = JSONObject().apply {
                                put("errMsg", "$event:fail frame cache is up to limit")
                            }
                            sendToServiceBridge(json)
                            return
                        }

                        if (data != null) {
                            cacheStream?.apply {
                                write(data)
                                flush()
                            }

                            val file = cacheFile
                            if (file != null) {
                                // skip is the byte offset where this frame starts. Two 1000-byte
                                // frames give file lengths of 1000 and 2000, so their skips are 0
                                // and 1000.
                                val skip = file.length() - data.size
                                val queries = arrayOf(
                                    "skip" to "$skip",
                                    "length" to "${data.size}",
                                    "deviceOrientation" to "$deviceOrientation",
                                    "originWidth" to "$originWidth",
                                    "originHeight" to "$originHeight",
                                    "width" to "$originWidth",
                                    "height" to "$originHeight",
                                    "event" to event
                                )
                                val url = FinFileResourceUtil.createTempUrl(file, queries)
                                frameQueue.put(Triple(url, originWidth, originHeight))
                                // Only the first frame in the file is sent at once; later frames
                                // stay queued until takeFrame is called.
                                if (skip == 0L) {
                                    takeFrame(null)
                                }
                            }
                        }
                    }
                }
            }
            // If stop ran before the handler existed, its message was never sent, so the worker
            // posts the stop to itself and the loop ends right after it starts.
            if (!recording) {
                handler?.apply {
                    val msg = obtainMessage()
                    msg.arg1 = -1
                    msg.obj = cacheStream
                    msg.sendToTarget()
                }
            }
            Looper.loop()
        }.start()
    }

    companion object {
        /**
         * Counts the recordings started by any recorder, since they all cache frames in one file.
         */
        @Volatile
        private var recordingsStarted = 0
    }
}
