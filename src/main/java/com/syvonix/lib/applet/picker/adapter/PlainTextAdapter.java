/*
 * Wheel formatter that shows a RegionNode's name as it is, with no localization.
 */
package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.externallib.wheel.format.StringFormatter;

import org.jetbrains.annotations.NotNull;

public final class PlainTextAdapter extends StringFormatter<RegionNode> {

    @Override
    @NotNull
    public Object formatValue(@NotNull RegionNode item) {
        return item.getName();
    }
}
