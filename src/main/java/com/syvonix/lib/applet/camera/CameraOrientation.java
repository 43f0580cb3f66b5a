/*
 * Works out how many degrees clockwise a camera preview must be rotated to look upright on screen.
 * It combines the sensor's mounting angle, read through android.hardware.Camera.getCameraInfo,
 * with the display's current rotation. Front cameras get an extra mirror correction.
 */
package com.syvonix.lib.applet.camera;

import android.view.Display;
import android.view.Surface;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class CameraOrientation {

    /**
     * 计算camera旋转角度，让预览正确
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static final int getCameraDisplayOrientation(@NotNull Display display, int cameraId) {
        Intrinsics.checkNotNullParameter((Object) display, "display");
        int degrees = 0;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        // Any rotation value outside the four Surface constants leaves degrees at 0, so it is
        // treated as natural orientation.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // 前置摄像头需要补偿镜像
        if (info.facing == 1) {
            // Front camera mounted at 270 with the display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera mounted at 90 with the display at 90 gives (90-90+360)%360 = 0; the +360
            // keeps the sum non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }
}
