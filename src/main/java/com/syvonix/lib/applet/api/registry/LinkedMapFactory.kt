/*
 * Each invoke returns a new, empty, insertion-ordered map of names to functions.
 */
package com.syvonix.lib.applet.api.registry

internal object LinkedMapFactory : Function0<LinkedHashMap<String, Function0<Any>>> {
    override fun invoke(): LinkedHashMap<String, Function0<Any>> {
        return LinkedHashMap()
    }
}
