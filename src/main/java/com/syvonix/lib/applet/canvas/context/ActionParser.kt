package com.syvonix.lib.applet.canvas.context

import org.json.JSONArray

/**
 * One canvas call: parse reads its arguments from the array the page sends, execute applies the
 * parsed value to the context.
 */
interface ActionParser<T> {

    fun parse(data: JSONArray): ParseResult<T>

    fun execute(context2D: CanvasContext, params: T)
}

/**
 * Hands out the parser for one canvas call name.
 */
interface ActionSource {
    fun createParser(): ActionParser<*>
}
