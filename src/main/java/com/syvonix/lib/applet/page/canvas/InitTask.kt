package com.syvonix.lib.applet.page.canvas

/**
 * Makes the text editor of a same-layer input or textarea from the element's data and draws it on
 * the page's surface (through its lock callback) from then on.
 */
class InitTask(internal val page: CanvasPage, private val data: String) : Runnable {

    override fun run() {
        val editor = page.createEditor(data) ?: return
        editor.lockCallback = CanvasLockCallback(editor, this)
        page.setEditor(editor)
        page.drawEditor()
    }
}
