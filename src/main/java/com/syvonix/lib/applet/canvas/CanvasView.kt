package com.syvonix.lib.applet.canvas

import android.content.Context
import com.syvonix.lib.applet.canvas2.render.listener.RenderLifecycleListener
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.rendering.thread.HandlerRenderer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A canvas view with a render thread of its own, as a game's screen canvas has: the thread runs
 * while the view is attached, its surface (the bitmap it shows) exists once the view has a size.
 * Work for the canvas is queued with [queueEvent] and runs on the render thread, in order; work
 * queued before the thread runs waits for it. Listeners are told of the thread and the surface on
 * that thread; one added once they exist is told of them then.
 */
abstract class CanvasView(context: Context) : Canvas2DView(context) {

    private val listeners = CopyOnWriteArrayList<RenderLifecycleListener>()
    private val waiting = ArrayList<Runnable>()
    private val lock = Any()
    private var renderer: HandlerRenderer? = null
    private var threadCreated = false
    private var surfaceCreated = false
    private var attached = false
    private var stopping = false

    fun addLifecycleListener(listener: RenderLifecycleListener) {
        val thread: Boolean
        val surface: Boolean
        synchronized(lock) {
            listeners.add(listener)
            thread = threadCreated
            surface = surfaceCreated
        }
        if (thread || surface) {
            queueEvent(Runnable {
                if (thread) listener.onThreadCreated()
                if (surface && listeners.contains(listener)) listener.onSurfaceCreated()
            })
        }
    }

    fun removeLifecycleListener(listener: RenderLifecycleListener) {
        listeners.remove(listener)
    }

    fun queueEvent(task: Runnable) {
        synchronized(lock) {
            val current = renderer
            if (current == null) {
                waiting.add(task)
            } else {
                current.post(task)
            }
        }
    }

    /** Runs on the render thread: marks the state and tells the listeners there were before it. */
    private fun tell(mark: () -> Unit, event: (RenderLifecycleListener) -> Unit) {
        val told = synchronized(lock) {
            mark()
            listeners.toList()
        }
        told.forEach { if (listeners.contains(it)) event(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        synchronized(lock) {
            attached = true
            if (!stopping) startRenderer()
        }
        createSurface(width, height)
    }

    /** Called with [lock] held, once no earlier render thread is still stopping. */
    private fun startRenderer() {
        val thread = object : HandlerRenderer() {
            override fun onThreadReady() {
                tell({ threadCreated = true }) { it.onThreadCreated() }
            }

            override fun onStopped() {
                tell({ threadCreated = false }) { it.onThreadDestroyed() }
                synchronized(lock) {
                    stopping = false
                    if (attached) startRenderer()
                }
            }
        }
        thread.start()
        renderer = thread
        waiting.forEach { thread.post(it) }
        waiting.clear()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        createSurface(w, h)
    }

    private fun createSurface(w: Int, h: Int) {
        if (w > 0 && h > 0) {
            queueEvent(Runnable {
                if (!surfaceCreated) {
                    tell({ surfaceCreated = true }) { it.onSurfaceCreated() }
                }
            })
        }
    }

    /**
     * The surface goes, then the thread: both told on the render thread, after the work queued
     * before.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val thread = synchronized(lock) {
            attached = false
            if (renderer != null) stopping = true
            renderer.also { renderer = null }
        } ?: return
        thread.post(Runnable {
            if (surfaceCreated) {
                tell({ surfaceCreated = false }) { it.onSurfaceDestroyed() }
            }
            thread.stop()
        })
    }
}
