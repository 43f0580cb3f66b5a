/*
 * Receives live-player events (state, full-screen, object-fit, network status, volume level and
 * picture-in-picture entry and exit) and takes no action on any of them. The map-taking methods
 * only check that their argument is non-null, so a null map throws and a valid one is dropped.
 */
package com.syvonix.lib.applet.media.video.callback.live;

import com.syvonix.lib.applet.interfaces.ILivePlayer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * 实时视频播放回调
 */
public final class LivePlayerCallback implements ILivePlayer.Callback {

    @Override
    public void onStateChange(@NotNull Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public void onFullScreenChange(@NotNull Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public void onObjectFit(@NotNull Map<String, ? extends Object> params) {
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

    /**
     * The picture-in-picture notifications carry no payload, so there is nothing to check and both
     * methods are empty.
     */
    @Override
    public void onEnterPictureInPicture() {
    }

    @Override
    public void onLeavePictureInPicture() {
    }

}
