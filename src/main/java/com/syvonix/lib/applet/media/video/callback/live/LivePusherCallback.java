/*
 * Receives live-pusher events (state, network status, volume level, errors and background-music
 * start, progress and completion) and takes no action on any of them. The map-taking methods only
 * check that their argument is non-null, so a null map throws and a valid one is dropped.
 */
package com.syvonix.lib.applet.media.video.callback.live;

import com.syvonix.lib.applet.interfaces.ILivePusher;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * 实时音视频推流回调
 */
public final class LivePusherCallback implements ILivePusher.Callback {

    @Override
    public void onStateChange(@NotNull Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public void onNetStatus(@NotNull Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public void onAudioVolumeNotify(@NotNull Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public void onError(@NotNull Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
    }

    /**
     * Start and completion carry no payload, so these two methods have nothing to check and are
     * empty.
     */
    @Override
    public void onBgmStart() {

    }

    @Override
    public void onBgmProgress(@NotNull Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public void onBgmComplete() {

    }

}
