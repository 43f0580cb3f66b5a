/*
 * Holds a canvas's width and height strings as fields exposed to the V8 binding. Each field-change
 * notification is forwarded, with the changed key, to the callback supplied by the owner.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.style.CanvasStyle
import com.syvonix.lib.applet.canvas.v8.binding.V8Bindable
import com.syvonix.lib.applet.canvas.v8.binding.annotation.BindField

class SizeBinding(
    private val onStyleChange: (binding: SizeBinding, key: String) -> Unit
) : CanvasStyle, V8Bindable {

    @field:BindField(binding = true)
    override var width: String = ""
        private set

    @field:BindField(binding = true)
    override var height: String = ""
        private set

    override fun onFieldChanged(key: String) = onStyleChange(this, key)
}
