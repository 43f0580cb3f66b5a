package com.syvonix.lib.applet.rendering.thread

/** A render loop that queued work can be taken back from. */
interface Renderer {
    fun removeCallbacks(r: Runnable)
}
