package com.syvonix.lib.applet.embedded

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient

/**
 * The client of one same-layer element of a page (X5's embedded widget): it keeps the page, the
 * element's attributes ("data" holds its params as JSON) and the widget; subclasses take the
 * widget's calls they need.
 */
open class EmbeddedClient(
    @JvmField protected val pageCore: PageCore,
    @JvmField val params: Map<String, String>,
    @JvmField protected val widget: IEmbeddedWidget
) : IEmbeddedWidgetClient {

    fun getPageCore(): PageCore = pageCore

    val embeddedManager: EmbeddedManager
        get() = pageCore.embeddedManager

    /** The id of the native view this element shows, for the clients that place one. */
    open fun getNativeViewId(): String? = null

    override fun onSurfaceCreated(surface: Surface?) {}

    override fun onSurfaceDestroyed(surface: Surface?) {}

    override fun onTouchEvent(event: MotionEvent?): Boolean = false

    override fun onRectChanged(rect: Rect?) {}

    override fun onVisibilityChanged(visible: Boolean) {}

    override fun onDestroy() {}

    override fun onActive() {}

    override fun onDeactive() {}

    override fun onRequestRedraw() {}
}
