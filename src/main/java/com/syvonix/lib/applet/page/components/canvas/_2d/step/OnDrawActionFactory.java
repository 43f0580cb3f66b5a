package com.syvonix.lib.applet.page.components.canvas._2d.step;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

/**
 * Makes the draw step of one canvas call from the call's name and the arguments the page sends.
 */
public interface OnDrawActionFactory {
    @NotNull
    DrawStep create(@NotNull String name, @NotNull JSONArray data);
}
