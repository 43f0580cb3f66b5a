/*
 * Holds a mutable width and height that can be changed in place through setters. Value equality
 * and hashing use the current field values, so an instance used as a hash key must not be modified
 * while stored. toSize turns the current values into a Size2.
 */
package com.syvonix.lib.applet.size;

import com.syvonix.lib.applet.utils.Size2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MutableSize {

    //region 宽度
    private int width;

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
    //endregion

    //region 高度
    private int height;

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }
    //endregion

    //region 是否为空
    public final boolean isEmpty() {
        // Empty when either side is zero, so 0×480 is empty; negative sizes are not zero products
        // and count as non-empty.
        return this.width * this.height == 0;
    }
    //endregion

    public MutableSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Builds a Size2 from the width and height held at the moment of the call.
     */
    public final Size2 toSize() {
        return new Size2(this.width, this.height);
    }

    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof MutableSize) {
                MutableSize that = (MutableSize) other;
                if (this.width == that.width && this.height == that.height) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the same two fields as equals, so equal sizes always share a hash: 640×480 gives
     * 640*31+480 = 20320.
     */
    public int hashCode() {
        return this.width * 31 + this.height;
    }

    @NotNull
    public String toString() {
        return "MutableSize(width=" + this.width + ", height=" + this.height + ")";
    }
}
