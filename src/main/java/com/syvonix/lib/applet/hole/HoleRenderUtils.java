/*
 * Helpers for views that support hole rendering, reached through the single INSTANCE. A fixed list
 * of three type names drives two things: isSupportHoleRender tests a view's tag against it, and
 * toJson publishes it as a JSON object mapping each name to true. getRectOnScreen gives a view's
 * on-screen bounds, and getAllChildViews collects all descendants of a given class with a
 * breadth-first walk.
 */
package com.syvonix.lib.applet.hole;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.syvonix.lib.applet.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class HoleRenderUtils {
    public static final HoleRenderUtils INSTANCE = new HoleRenderUtils();

    /**
     * The only supported type names; isSupportHoleRender and toJson both read this list.
     */
    private static final List<String> holeTypes = CollectionsKt.listOf(new String[]{"livePlayerHole", "livePusherHole", "videoHole"});

    private HoleRenderUtils() {
    }

    @NotNull
    public final Rect getRectOnScreen(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "$this$getRectOnScreen");
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom are the screen origin plus width and height, so location (100,200) with
        // a 50x30 view gives Rect(100,200,150,230).
        return new Rect(location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }

    public final boolean isSupportHoleRender(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "$this$isSupportHoleRender");
        // A missing tag, or a tag that is not a String, makes the method return false.
        Object tag = view.getTag(R.id.fin_can_hole_render_type);

        String type = null;
        if (tag instanceof String) {
            type = (String) tag;
        }
        if (type != null) {
            // The match is exact and case-sensitive String equality against the three names.
            return holeTypes.contains(type);
        }

        return false;
    }

    // Breadth-first walk over all descendants, collecting those of the given type
    @NotNull
    public final <T> List<View> getAllChildViews(@NotNull ViewGroup viewGroup, @NotNull Class<T> viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "$this$getAllChildViews");
        Intrinsics.checkNotNullParameter(viewType, "viewType");
        List result = new ArrayList();
        ArrayDeque viewGroupQueue = new ArrayDeque();
        // The group itself only seeds the search and is never added to the result.
        viewGroupQueue.add(viewGroup);
        while (true) {
            // The loop ends once no groups remain to visit.
            if (!viewGroupQueue.isEmpty()) {
                ViewGroup current = (ViewGroup) viewGroupQueue.removeFirst();
                int nextIndex = 0;
                int childCount = current.getChildCount();
                while (nextIndex < childCount) {
                    int index = nextIndex;
                    nextIndex++;
                    View child = current.getChildAt(index);
                    // A child that both matches and is a group is added and also queued, so
                    // matches nested inside matches are found; results come level by level.
                    if (viewType.isInstance(child)) {
                        result.add(child);
                    }
                    if (child instanceof ViewGroup) {
                        viewGroupQueue.add((ViewGroup) child);
                    }
                }
            } else {
                return result;
            }
        }
    }

    @NotNull
    public final String toJson() {
        try {
            JSONObject value = new JSONObject();
            for (String holeType : holeTypes) {
                // Each of the three names maps to true, for example "videoHole":true.
                value.put(holeType, true);
            }
            String s = value.toString();
            Intrinsics.checkNotNullExpressionValue(s, "value.toString()");
            return s;
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked, so toJson declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
