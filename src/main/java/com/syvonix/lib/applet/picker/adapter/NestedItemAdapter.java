/*
 * Wheel formatter for the region picker's three levels: it returns the name of a RegionModel, City
 * or Area, tested in that order, and an empty string for any other object.
 */
package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.region.RegionModel;
import com.syvonix.lib.applet.externallib.wheel.format.StringFormatter;

import org.jetbrains.annotations.NotNull;

public final class NestedItemAdapter extends StringFormatter<Object> {

    @Override
    @NotNull
    public Object formatValue(@NotNull Object item) {
        return item instanceof RegionModel ? ((RegionModel) item).getName() :
                (item instanceof RegionModel.City ? ((RegionModel.City) item).getName() :
                        (item instanceof RegionModel.City.Area ? ((RegionModel.City.Area) item).getName() : ""));
    }
}
