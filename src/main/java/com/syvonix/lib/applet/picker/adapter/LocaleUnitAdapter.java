/*
 * Wheel formatter that shows a RegionNode's name through TimeUtils.localizeTime, so hour and
 * minute labels lose their Chinese units outside Chinese locales.
 */
package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.picker.TimeUtils;
import com.syvonix.lib.applet.externallib.wheel.format.StringFormatter;

import org.jetbrains.annotations.NotNull;

public final class LocaleUnitAdapter extends StringFormatter<RegionNode> {

    @Override
    @NotNull
    public Object formatValue(@NotNull RegionNode item) {
        return TimeUtils.instance.localizeTime(item.getName());
    }
}
