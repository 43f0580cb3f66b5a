/*
 * Wraps a list and an action as one Runnable, so a whole dispatch can be posted as one task.
 */
package com.syvonix.lib.applet.media.video.controller

import com.syvonix.lib.applet.modules.ext.forEachSafely

internal class ListDispatchRunnable<T>(
    private val items: List<T>,
    private val action: (T) -> Unit
) : Runnable {
    override fun run() {
        items.forEachSafely(action)
    }
}
