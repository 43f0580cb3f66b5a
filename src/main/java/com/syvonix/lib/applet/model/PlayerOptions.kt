package com.syvonix.lib.applet.model

import android.util.Patterns
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.page.components.coverview.model.Style
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A video element's attributes as the page sends them (insert and update). In an update a null
 * attribute keeps the current value; PlayerContext merges the non-final fields by name.
 * Times are in seconds.
 */
class PlayerOptions {
    var videoPlayerId: String? = null
    var src: String? = null
    var poster: String? = null
    var backgroundPoster: String? = null
    var title: String? = null
    var duration: Double? = null
    var initialTime: Double? = null
    var autoplay: Boolean? = null
    var loop: Boolean? = null
    var muted: Boolean? = null
    var controls: Boolean? = null
    var showCenterPlayBtn: Boolean? = null
    var enablePlayGesture: Boolean? = null
    var enableAutoRotation: Boolean? = null
    var enableDanmu: Boolean? = null
    var danmuList: List<Danmu>? = null
    var objectFit: String? = null
    var autoPauseIfNavigate: Boolean? = null
    var autoPauseIfOpenNative: Boolean? = null
    var style: Style? = null
    var position: Position? = null

    /** Set when a positive initialTime is to be applied at the next start; final, so never merged. */
    private val initialTimeWillWork = AtomicBoolean(false)

    class Danmu(val text: String? = null, val color: String? = null, val time: Double? = null)

    /** "contain" (the default), "fill" or "cover". */
    val fitMode: String
        get() = objectFit ?: "contain"

    val durationInMillSeconds: Int
        get() = ((duration ?: 0.0) * 1000).toInt()

    fun setInitialTimeWillWork() {
        initialTimeWillWork.set(true)
    }

    /**
     * Hands the pending initial time in milliseconds to the callback; once the callback takes it
     * (returns true) it is not handed out again until setInitialTimeWillWork.
     */
    fun getInitialTimeInMillSeconds(callback: (Int) -> Boolean) {
        if (!initialTimeWillWork.get()) {
            return
        }
        val millis = ((initialTime ?: 0.0) * 1000).toInt()
        if (callback(millis)) {
            initialTimeWillWork.set(false)
        }
    }

    /** The source to play: a web URL as it is, an applet file (finfile://) as the file it names. */
    fun getSource(pageCore: PageCore, callback: (String) -> Unit) {
        callback(resolve(pageCore, src.orEmpty()))
    }

    fun getPoster(pageCore: PageCore): String = resolve(pageCore, poster.orEmpty())

    /** The picture the media notification shows: backgroundPoster, else the poster, resolved like the source. */
    fun getBackgroundPoster(pageCore: PageCore): String? =
        (backgroundPoster ?: poster)?.let { resolve(pageCore, it) }

    private fun resolve(pageCore: PageCore, path: String): String =
        if (path.isEmpty() || Patterns.WEB_URL.matcher(path).matches()) {
            path
        } else {
            pageCore.host.appConfig.getLocalFileAbsolutePath(pageCore.context, path)
        }
}

/** Whether playback pauses while a native page is open over the applet: yes unless set false. */
fun autoPauseIfOpenNative(options: PlayerOptions?): Boolean = options?.autoPauseIfOpenNative ?: true
