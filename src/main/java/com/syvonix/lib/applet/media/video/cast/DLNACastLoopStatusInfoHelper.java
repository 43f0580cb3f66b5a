/*
 * Queries a cast device's playback position and transport state through the shared DLNA handler,
 * reporting to one caller-supplied listener.
 */
package com.syvonix.lib.applet.media.video.cast;

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class DLNACastLoopStatusInfoHelper {
    /**
     * Sole instance; the private constructor prevents others.
     */
    public static final DLNACastLoopStatusInfoHelper INSTANCE = new DLNACastLoopStatusInfoHelper();

    private DLNACastLoopStatusInfoHelper() {
    }

    /**
     * 获取投屏详细信息
     */
    public final void getCastStatusInfo(@NotNull CastMediaDevice device, @NotNull DLNALoopGetInfoListener listener) {
        // Null arguments throw here, before any request is sent.
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(listener, "listener");
        DLNACastHandlerHelper.INSTANCE.getDLNACastHandler().getPositionInfo(device, new DLNACastLoopStatusInfoHelper$getCastStatusInfo$1(listener));
        // A separate transport-state request whose callback wraps the same listener.
        DLNACastHandlerHelper.INSTANCE.getDLNACastHandler().getTransportInfo(device, new DLNACastLoopStatusInfoHelper$getCastStatusInfo$2(listener));
    }


}
