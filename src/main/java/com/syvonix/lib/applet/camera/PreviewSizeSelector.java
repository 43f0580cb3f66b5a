/*
 * Picks a camera preview size from a list of candidates. It sorts the candidates by a weight, then
 * returns the first one that meets the requested minimum. Before testing, it swaps the minimum's
 * axes when the preview will be shown rotated by 90 or 270 degrees, using CameraOrientation for
 * the angle. When no size is large enough, it falls back to the one with the largest weight.
 */
package com.syvonix.lib.applet.camera;

import android.hardware.Camera;
import android.view.Display;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.comparisons.ComparisonsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class PreviewSizeSelector {

    @NotNull
    public static final Camera.Size chooseSize(@NotNull Display display,
                                               int cameraId,
                                               @NotNull List<? extends Camera.Size> sizes,
                                               int minWidth,
                                               int minHeight) {
        // 按 width + height / 10 从小到大排序
        @SuppressWarnings("rawtypes")
        Comparator comparator = (Comparator) (new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                // Width dominates the weight and height only breaks near-ties: 1920×1080 weighs
                // 1920+108 = 2028, and 1280×720 weighs 1280+72 = 1352.
                Integer firstWeight = ((Camera.Size) first).width + ((Camera.Size) first).height / 10;
                Integer secondWeight = ((Camera.Size) second).width + ((Camera.Size) second).height / 10;
                return ComparisonsKt.compareValues(firstWeight, secondWeight);
            }
        });
        Intrinsics.checkNotNullParameter((Object) display, "display");
        Intrinsics.checkNotNullParameter(sizes, "sizes");

        // sortedWith returns a new list, so the caller's sizes list keeps its order.
        List sorted = CollectionsKt.sortedWith(sizes, comparator);
        int cameraOrientation = CameraOrientation.getCameraDisplayOrientation(display, cameraId);
        // 取第一个不小于最小尺寸的预览尺寸，旋转90/270度时宽高互换；都不满足时取最后一个
        @SuppressWarnings("rawtypes")
        Iterator iterator = ((Iterable) sorted).iterator();
        Object found;
        while (true) {
            if (iterator.hasNext()) {
                found = iterator.next();
                Camera.Size size = (Camera.Size) found;
                // With orientation 90, minWidth 720 and minHeight 1280, a 1280×720 size passes,
                // because its height 720 ≥ 720 and its width 1280 ≥ 1280.
                boolean rotated = cameraOrientation == 90 || cameraOrientation == 270;
                if (rotated) {
                    if (size.height < minWidth || size.width < minHeight) {
                        continue;
                    }
                } else if (size.width < minWidth || size.height < minHeight) {
                    continue;
                }
            } else {
                found = null;
                break;
            }

            break;
        }

        Camera.Size target = (Camera.Size) found;
        // When sizes is empty, no candidate is found and last() on the empty list throws
        // NoSuchElementException.
        return target != null ? target : (Camera.Size) CollectionsKt.last(sorted);
    }

}
