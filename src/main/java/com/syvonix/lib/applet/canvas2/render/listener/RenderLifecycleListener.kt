package com.syvonix.lib.applet.canvas2.render.listener

/**
 * Told, on a canvas view's render thread, of that thread and of the surface the view draws on.
 */
interface RenderLifecycleListener {

    fun onThreadCreated()

    fun onSurfaceCreated()

    fun onSurfaceDestroyed()

    fun onThreadDestroyed()
}
