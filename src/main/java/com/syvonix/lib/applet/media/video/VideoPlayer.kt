package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.controller.IPlayerContext
import com.syvonix.lib.applet.media.video.controller.PlayerContext
import com.syvonix.lib.applet.media.video.listener.VideoViewListener
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.PlayerOptions

/**
 * A video element's view: the picture (a TextureView whose surface is handed to the player), the
 * danmu layer over it and the controls on top. A PlayerContext binds it to one player of the
 * player service (bind ... release); cover views the page places on the video are its children.
 */
@SuppressLint("ViewConstructor")
class VideoPlayer(val host: Host) : FrameLayout(host.activity) {

    /** Hears the player's position, as the page's time-update listener does. */
    interface TimeUpdateListener {
        fun onTimeUpdate(player: VideoPlayer, currentTime: Int, duration: Int)
    }

    /** Hears the buffered share of the source. */
    interface BufferListener {
        fun onBufferUpdate(player: VideoPlayer, buffered: Int)
    }

    /** Hears the player's info codes (701: buffering started). */
    interface InfoListener {
        fun onInfo(player: VideoPlayer, what: Int, extra: Int)
    }

    var pageId: Int = -1
        private set

    var playerId: String = ""
        private set

    private val renderer = VideoRenderer(this)
    private val danmuLayer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val controllerView = VideoControllerView(this)
    private var surfaceCallback: ((Surface) -> Unit)? = null
    private var playerCallback: (() -> Unit)? = null
    private var fullscreen = false
    private var sameLayer = false
    private var pipPlayer = false
    private var viewListener: VideoViewListener? = null

    init {
        setBackgroundColor(Color.BLACK)
        addView(renderer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(danmuLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controllerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getRenderer(): VideoRenderer = renderer

    fun getControllerView(): VideoControllerView = controllerView

    /** The context of the player this view shows, once bound. */
    fun getPlayerContext(): PlayerContext? =
        if (playerId.isEmpty()) null else PlayerServiceManager.getPlayerContext(host.appId, pageId, playerId)

    /**
     * Shows the player (pageId, playerId); the frame, when given, stands in until it plays.
     */
    fun bind(pageId: Int, playerId: String, lastFrame: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId
        if (tag == FULLSCREEN_TAG) {
            visibility = View.VISIBLE
        }
        controllerView.onPosterLoaded(lastFrame, "frame")
        getPlayerContext()?.addStateListener(controllerView)
    }

    /**
     * Unbinds the view: it takes no more surfaces and its controls no more states. Returns the
     * frame it shows, which the next view of the player can show until it plays.
     */
    fun release(): Bitmap? {
        val frame = renderer.getFrame()
        getPlayerContext()?.removeStateListener(controllerView)
        surfaceCallback = null
        if (tag == FULLSCREEN_TAG) {
            visibility = View.GONE
        }
        return frame
    }

    /** The surface goes to the callback now if there is one, and again whenever a new one is made. */
    fun setSurfaceCallback(callback: (Surface) -> Unit) {
        surfaceCallback = callback
        renderer.surface?.let(callback)
    }

    /** A surface to show the picture on: the renderer's, or a same-layer element's. */
    fun onSurfaceAvailable(surface: Surface) {
        surfaceCallback?.invoke(surface)
    }

    /** Told when the controls change, when they are drawn elsewhere (see [draw]). */
    fun setVideoViewListener(listener: VideoViewListener?) {
        viewListener = listener
    }

    internal fun onControlsChanged() {
        viewListener?.scheduleFrameUpdate()
    }

    /** Draws the controls on a same-layer element's canvas, at the canvas's size. */
    fun draw(canvas: Canvas, surface: Surface?) {
        val width = canvas.width
        val height = canvas.height
        if (controllerView.width != width || controllerView.height != height) {
            controllerView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            controllerView.layout(0, 0, width, height)
        }
        controllerView.draw(canvas)
    }

    /** Whether the controls take touches now: while their bar shows. */
    fun isInterceptingTouch(): Boolean = !controllerView.isControlBarsHidden()

    /** Told when the user plays, pauses or goes full screen through the controls. */
    fun setPlayerCallback(callback: () -> Unit) {
        playerCallback = callback
    }

    internal fun onControlsUsed() {
        playerCallback?.invoke()
    }

    fun setDanmuEnable(enable: Boolean) {
        danmuLayer.visibility = if (enable) View.VISIBLE else View.GONE
    }

    fun isDanmuEnabled(): Boolean = danmuLayer.visibility == View.VISIBLE

    /** A line of danmu over the picture, in its colour ("#rrggbb"; white when unreadable). */
    fun sendDanmu(text: String, color: String) {
        val line = TextView(context)
        line.text = text
        line.setTextColor(try { Color.parseColor(color) } catch (e: IllegalArgumentException) { Color.WHITE })
        danmuLayer.addView(line)
    }

    /** Shows the danmu list of the player's options again, from the start. */
    fun refreshDanmu() {
        danmuLayer.removeAllViews()
        getPlayerContext()?.getOptions()?.danmuList?.forEach { danmu ->
            sendDanmu(danmu.text.orEmpty(), danmu.color ?: "#ffffff")
        }
    }

    fun danmuCount(): Int = danmuLayer.childCount

    fun isFullscreen(): Boolean = fullscreen

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun isSameLayer(): Boolean = sameLayer

    fun setSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
    }

    fun isPipPlayer(): Boolean = pipPlayer

    fun setPipPlayer(pipPlayer: Boolean) {
        this.pipPlayer = pipPlayer
    }

    companion object {
        /** The tag of the window's one full-screen player. */
        const val FULLSCREEN_TAG = "FullscreenPlayer"
    }
}

/**
 * The picture of a video: the video's size, fitted ("contain", "fill", "cover") and turned in the
 * view. Its surface goes to the player that the view is bound to.
 */
@SuppressLint("ViewConstructor")
class VideoRenderer(private val player: VideoPlayer) : TextureView(player.context), TextureView.SurfaceTextureListener {
    private var videoWidth = 0
    private var videoHeight = 0
    private var fitMode = "contain"
    private var rotationDegree = 0

    var surface: Surface? = null
        private set

    init {
        surfaceTextureListener = this
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        applyTransform()
    }

    fun setObjectFitMode(mode: String) {
        fitMode = mode
        applyTransform()
    }

    fun setCurrentRotation(degree: Int) {
        rotationDegree = degree
        applyTransform()
    }

    /** The picture now shown, or null while there is none. */
    fun getFrame(): Bitmap? = if (isAvailable) bitmap else null

    fun reset() {
        videoWidth = 0
        videoHeight = 0
        rotationDegree = 0
        applyTransform()
    }

    /** The scale of the picture in x and y, against the whole view, for the fit mode. */
    fun fitScale(viewWidth: Int, viewHeight: Int): Pair<Float, Float> {
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0 || fitMode == "fill") {
            return 1f to 1f
        }
        val turned = rotationDegree % 180 != 0
        val w = if (turned) videoHeight else videoWidth
        val h = if (turned) videoWidth else videoHeight
        val sw = viewWidth.toFloat() / w
        val sh = viewHeight.toFloat() / h
        val scale = if (fitMode == "cover") maxOf(sw, sh) else minOf(sw, sh)
        return (w * scale / viewWidth) to (h * scale / viewHeight)
    }

    private fun applyTransform() {
        val (sx, sy) = fitScale(width, height)
        val matrix = Matrix()
        matrix.setScale(sx, sy, width / 2f, height / 2f)
        matrix.postRotate(rotationDegree.toFloat(), width / 2f, height / 2f)
        setTransform(matrix)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyTransform()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val newSurface = Surface(texture)
        surface = newSurface
        player.onSurfaceAvailable(newSurface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        applyTransform()
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
    }
}

/**
 * The controls over a video: the poster (or a frame) until it plays, the centre play button, and a
 * bar with play/pause and full screen that a tap on the video shows or hides.
 */
@SuppressLint("ViewConstructor")
class VideoControllerView(private val player: VideoPlayer) : FrameLayout(player.context),
    PlayerContext.PosterCallback, IPlayerContext.StateListener {

    fun interface OnControlBarsToggleListener {
        fun onControlBarsToggle(player: VideoPlayer, show: Boolean)
    }

    private val poster = ImageView(context)
    private val centerPlay = TextView(context)
    private val controlBars = LinearLayout(context)
    private val playPause = TextView(context)
    private val fullscreenButton = TextView(context)
    private var toggleListener: OnControlBarsToggleListener? = null
    private var options: PlayerOptions? = null
    private var state = 0

    init {
        poster.scaleType = ImageView.ScaleType.FIT_CENTER
        poster.visibility = View.GONE
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        centerPlay.text = "\u25B6"
        centerPlay.textSize = 32f
        centerPlay.setTextColor(Color.WHITE)
        centerPlay.setOnClickListener { togglePlay() }
        addView(centerPlay, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        controlBars.setBackgroundColor(0x80000000.toInt())
        playPause.setTextColor(Color.WHITE)
        playPause.setOnClickListener { togglePlay() }
        fullscreenButton.setTextColor(Color.WHITE)
        fullscreenButton.text = "\u26F6"
        fullscreenButton.setOnClickListener { toggleFullscreen() }
        controlBars.addView(playPause, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        controlBars.addView(fullscreenButton)
        controlBars.visibility = View.GONE
        addView(controlBars, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setOnClickListener { setControlBarsShown(isControlBarsHidden()) }
        updateViews()
    }

    val controlBarsAlpha: Float
        get() = controlBars.alpha

    fun isControlBarsHidden(): Boolean = controlBars.visibility != View.VISIBLE

    fun setOnControlBarsToggleListener(listener: OnControlBarsToggleListener?) {
        toggleListener = listener
    }

    /** Shows or hides the bar (never with controls off); the listener hears each change. */
    fun setControlBarsShown(show: Boolean) {
        val shown = show && options?.controls != false
        if (shown == !isControlBarsHidden()) {
            return
        }
        controlBars.visibility = if (shown) View.VISIBLE else View.GONE
        toggleListener?.onControlBarsToggle(player, shown)
    }

    fun setObjectFitMode(mode: String) {
        poster.scaleType = when (mode) {
            "fill" -> ImageView.ScaleType.FIT_XY
            "cover" -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    fun updateOptions(options: PlayerOptions) {
        this.options = options
        updateViews()
    }

    /** The controls as the options and the player's state have them. */
    fun updateViews() {
        player.onControlsChanged()
        val playing = state == 4
        centerPlay.visibility = if (!playing && options?.showCenterPlayBtn != false) View.VISIBLE else View.GONE
        playPause.text = if (playing) "\u275A\u275A" else "\u25B6"
        if (options?.controls == false) {
            controlBars.visibility = View.GONE
        }
        if (state in 4..5) {
            poster.visibility = View.GONE
        }
    }

    fun reset() {
        state = 0
        poster.visibility = if (poster.drawable != null) View.VISIBLE else View.GONE
        updateViews()
    }

    fun isCenterPlayShown(): Boolean = centerPlay.visibility == View.VISIBLE

    fun isPosterShown(): Boolean = poster.visibility == View.VISIBLE

    override fun onPosterLoaded(bitmap: Bitmap?, from: String) {
        poster.setImageBitmap(bitmap)
        poster.visibility = if (bitmap != null && state !in 4..5) View.VISIBLE else View.GONE
    }

    override fun onStateChanged(player: IPlayerContext, state: Int) {
        this.state = state
        updateViews()
    }

    private fun togglePlay() {
        val context = player.getPlayerContext() ?: return
        if (context.isPlaying()) {
            context.pausePlayback()
        } else {
            context.startPlaybackWithContext(player.context)
        }
        player.onControlsUsed()
    }

    private fun toggleFullscreen() {
        val context = player.getPlayerContext() ?: return
        if (context.isFullscreen()) {
            context.exitFullscreen()
        } else {
            context.startFullscreen()
        }
        player.onControlsUsed()
    }
}
