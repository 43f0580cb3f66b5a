package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.externallib.wheel.format.a;

import org.jetbrains.annotations.NotNull;

/**
 * Shows each node's name exactly as stored, whatever locale is set.
 */
public final class PlainTextAdapter extends a<RegionNode> {

    @Override
    @NotNull
    public Object b(@NotNull RegionNode item) {
        return item.getName();
    }
}
