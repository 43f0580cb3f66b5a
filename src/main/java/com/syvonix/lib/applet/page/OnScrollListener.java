package com.syvonix.lib.applet.page;

/**
 * Told of the keyboard's height and of the screen's orientation as they change.
 */
public interface OnScrollListener {
    void onHeightChanged(int height, int orientation, boolean keyboardShowing);

    default void onOrientationChanged(int oldOrientation, int newOrientation) {
    }
}
