package com.syvonix.lib.applet.canvas.v8.binding

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.v8.binder.V8ObjectBinder

/**
 * An object a V8 runtime sees through a binding: a V8 object holding its @BindField fields.
 */
interface V8Bindable {

    /**
     * The keys of a nested binding (a @BindField(binding = true) field holding a V8Bindable) whose
     * writes by the script this object wants back; the nested object is told through
     * [onFieldChanged].
     */
    fun getCareForFieldKeys(): Array<String> = emptyArray()

    /** The script wrote the field [key] of this object's binding; the field holds the new value. */
    fun onFieldChanged(key: String) {}

    fun createBinding(v8: V8): V8Object {
        val binding = V8Object(v8)
        V8ObjectBinder.bind(binding, this)
        return binding
    }
}
