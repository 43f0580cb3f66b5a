/*
 * Wheel formatter that shows a RegionNode's name through DateUtils.localizeDate, which needs the
 * held Activity to load localized month names.
 */
package com.syvonix.lib.applet.picker.adapter;

import android.app.Activity;

import com.syvonix.lib.applet.region.RegionNode;
import com.syvonix.lib.applet.picker.DateUtils;
import com.syvonix.lib.applet.externallib.wheel.format.StringFormatter;

import org.jetbrains.annotations.NotNull;

public final class LocalizedTextAdapter extends StringFormatter<RegionNode> {

    private final Activity activity;

    public LocalizedTextAdapter(@NotNull Activity activity) {
        this.activity = activity;
    }

    @Override
    @NotNull
    public Object formatValue(@NotNull RegionNode item) {
        return DateUtils.instance.localizeDate(activity, item.getName());
    }
}
