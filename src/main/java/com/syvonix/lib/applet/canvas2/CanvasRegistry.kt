package com.syvonix.lib.applet.canvas2

import com.eclipsesource.v8.V8Object
import java.util.HashMap

/**
 * Exposed to the V8 runtime as the `console` object.
 */
class CanvasRegistry {
    /**
     * Keyed by name; a stored value may be null.
     */
    private val bindingMap: MutableMap<String, V8Object?> = HashMap()
}
