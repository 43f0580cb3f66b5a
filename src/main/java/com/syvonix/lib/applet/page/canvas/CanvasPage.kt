/*
 * Base for embedded widgets that draw a text editor onto a surface. Construction turns on embedded
 * mode in the host's editor layout and, when the "data" param is not blank, runs an InitTask on
 * the UI thread. Subclasses supply the editor through createEditor and setEditor. onSurfaceCreated
 * records the creation time that CanvasLockCallback uses to delay drawing, then redraws the
 * editor.
 */
package com.syvonix.lib.applet.page.canvas

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.view.EditorView
import com.syvonix.lib.applet.page.view.PageHost
import com.syvonix.lib.applet.embedded.BaseEmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

abstract class CanvasPage(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    BaseEmbeddedClient(pageCore, params, widget) {

    private var editor: EditorView? = null

    /**
     * Stays -1 until the surface exists; CanvasLockCallback treats -1 as meaning there is no
     * canvas.
     */
    internal var surfaceCreatedTime: Long = -1
        private set

    init {
        initEditor()
        val data = this.params["data"]
        if (!data.isNullOrBlank()) {
            activity.runOnUiThread(InitTask(this@CanvasPage, data))
        }
    }

    private fun initEditor() {
        getTextEditorManager().textEditorsLayout.run {
            setEmbedded(true)
        }
    }

    internal fun drawEditor() {
        editor?.draw(null)
    }

    override fun draw(canvas: Canvas, surface: Surface?) {

    }

    override fun getEditorId(): String? {
        return editor?.inputId?.toString()
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceCreatedTime = System.currentTimeMillis()
        drawEditor()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returns false when the event is null or no editor has been set.
        return editor?.onMotionEvent(event?.convertEvent() ?: return false) ?: false
    }

    override fun handleTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    abstract fun createEditor(editorId: String): EditorView?

    fun getTextEditorManager(): PageHost {
        return pageCore.textEditorManager
    }

    fun setEditor(editor: EditorView?) {
        this.editor = editor
    }

}
