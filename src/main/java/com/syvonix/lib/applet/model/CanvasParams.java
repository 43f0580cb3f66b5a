package com.syvonix.lib.applet.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A page's canvas element as insertCanvas, updateCanvas and removeCanvas send it: its id, its
 * type ("2d" or "webgl"), its place on the page (dp) and whether the framework draws it through the
 * new canvas.
 */
public class CanvasParams {

    private String canvasId;
    private String type;
    private Position position;
    private boolean isNewCanvasSupported;

    /** Null when the page sent none; callers check before use. */
    public String getCanvasId() {
        return canvasId;
    }

    @Nullable
    public String getType() {
        return type;
    }

    /** The place on the page; none sent is an empty place. */
    @NonNull
    public Position getPosition() {
        return position != null ? position : new Position();
    }

    public boolean isNewCanvasSupported() {
        return isNewCanvasSupported;
    }

    public static class Position {
        private Double left;
        private Double top;
        private Double width;
        private Double height;

        @Nullable
        public Double getLeft() {
            return left;
        }

        @Nullable
        public Double getTop() {
            return top;
        }

        @Nullable
        public Double getWidth() {
            return width;
        }

        @Nullable
        public Double getHeight() {
            return height;
        }
    }
}
