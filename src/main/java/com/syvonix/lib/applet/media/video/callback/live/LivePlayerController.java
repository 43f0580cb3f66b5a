/*
 * Wraps one live player, its view and its source page for a host, and turns play, stop and
 * picture-in-picture requests into calls elsewhere. Playback commands go through an event handler
 * built anew for each call from the player and the view; if either is null, the command is
 * silently dropped. Picture-in-picture state is held by PlayerWindowManager and looked up by host,
 * while this object only records whether PiP is allowed and a paused flag. computeCacheKey must
 * run before getCacheKey returns anything but the empty string.
 */
package com.syvonix.lib.applet.media.video.callback.live;

import android.view.View;

import com.syvonix.lib.applet.interfaces.ILivePlayer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.media.video.callback.NativeViewCallback;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.model.LivePlayerParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.utils.MD5Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;

import kotlin.jvm.internal.Intrinsics;

/**
 * 记录live-player小窗的信息，比如是否开启画中画等
 */
public final class LivePlayerController {

    /**
     * Gate for startPipMode; it starts false, so entering PiP does nothing until
     * setPipEnabled(true) is called.
     */
    private boolean pipEnabled;
    /**
     * Only set and read through setPaused and isPaused; no method here acts on it.
     */
    private boolean paused;

    @NotNull
    private final Host host;
    @Nullable
    private final ILivePlayer livePlayer;
    @Nullable
    private final View view;
    @Nullable
    private final PageCore sourceInfo;
    /**
     * The empty string means "not computed yet"; computeCacheKey fills it once.
     */
    @NotNull
    private String cacheKey;

    public LivePlayerController(@NotNull Host host,
                                   @Nullable ILivePlayer livePlayer,
                                   @Nullable View view,
                                   @Nullable PageCore sourceInfo) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.livePlayer = livePlayer;
        this.view = view;
        this.sourceInfo = sourceInfo;
        this.cacheKey = "";
    }

    /**
     * Returns null when the view or the player is missing, and every caller treats null as "send
     * nothing".
     */
    private final ILivePlayer.EventHandler createEventHandler() {
        ILivePlayer.EventHandler eventHandler = null;
        if (view != null && livePlayer != null) {
            ShowNativeViewParams viewParams = livePlayer.getShowNativeViewParams();
            eventHandler = livePlayer.onCreateEventHandler(host.getActivity(),
                    viewParams.getNativeViewId(), view);
        }
        return eventHandler;
    }

    public final void closePipMode() {
        // The window manager, not this object, owns PiP state, so closing is done by host.
        PlayerWindowManager.INSTANCE.closeLivePlayerPipMode(host);
    }

    @NotNull
    public final String getCacheKey() {
        return cacheKey;
    }

    @NotNull
    public final Host getHost() {
        return host;
    }

    @Nullable
    public final ILivePlayer getLivePlayer() {
        return livePlayer;
    }

    @Nullable
    public final LivePlayerParams getLivePlayerParams() {
        return livePlayer != null ? livePlayer.getLivePlayerParams() : null;
    }

    @Nullable
    public final String getNativeViewId() {
        if (livePlayer != null) {
            ShowNativeViewParams viewParams = livePlayer.getShowNativeViewParams();
            if (viewParams != null) {
                return viewParams.getNativeViewId();
            }
        }
        return null;
    }

    @Nullable
    public final PageCore getSourceInfo() {
        return sourceInfo;
    }

    @Nullable
    public final View getView() {
        return view;
    }

    public final boolean isInPipMode() {
        // Asks the manager by host instead of keeping a local flag, so the answer reflects
        // whichever controller the manager holds for this host.
        return PlayerWindowManager.INSTANCE.isLivePlayerInPipMode(host);
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void setPipEnabled(boolean pipEnabled) {
        this.pipEnabled = pipEnabled;
    }

    public final void stopPlayback() {
        // Sends stop with an empty parameter map and a callback that ignores the result.
        ILivePlayer.EventHandler eventHandler = createEventHandler();
        if (eventHandler != null) {
            eventHandler.liveplayerStop(Collections.emptyMap(), new NativeViewCallback());
        }
    }

    // 触发停止画中画
    public static /* synthetic */ void stopPipMode$default(LivePlayerController livePlayerController, LivePlayerController newController, int mask, Object obj) {
        // Bit 0 of mask set means the caller left out newController, so it defaults to null.
        if ((mask & 1) != 0) {
            newController = null;
        }

        livePlayerController.stopPipMode(newController);
    }

    public final void computeCacheKey() {
        // The key is computed once; later calls return at once, even if src or the page has
        // changed.
        if (cacheKey.length() > 0) {
            return;
        }
        String path = null;
        if (sourceInfo != null) {
            path = sourceInfo.getPath();
        }

        LivePlayerParams liveParams = getLivePlayerParams();
        // String concatenation turns a missing src or path into the text "null"; for example, src
        // "abc" with path "p" hashes "abcp", and src "abc" with no page hashes "abcnull".
        String keyOrigin = (liveParams != null ? liveParams.getSrc() : null) + path;
        String finalKey = MD5Utils.getMD5String(keyOrigin);
        // Throws if the MD5 helper returns null, so cacheKey never becomes null.
        Intrinsics.checkNotNullExpressionValue(finalKey, "MD5Utils.getMD5String(pa…tLivePlayerParams()?.src)");
        this.cacheKey = finalKey;
    }

    // 触发播放
    public static /* synthetic */ void play$default(LivePlayerController livePlayerController, boolean force, int mask, Object obj) {
        // Bit 0 of mask set means force was left out, so it defaults to false.
        if ((mask & 1) != 0) {
            force = false;
        }

        livePlayerController.play(force);
    }

    /**
     * Sends play only when params exist and either force is true or autoplay is not exactly true.
     * A null autoplay is not equal to true, so it gets a play call. With autoplay true and force
     * false, nothing is sent, since the player is expected to start by itself.
     */
    public final void play(boolean force) {
        ILivePlayer.EventHandler eventHandler = createEventHandler();
        if (eventHandler != null) {
            LivePlayerParams liveParams = getLivePlayerParams();
            if (liveParams != null && (force || !Intrinsics.areEqual(liveParams.getAutoplay(),
                    true))) {
                eventHandler.livePlayerPlay(Collections.emptyMap(), new NativeViewCallback());
            }
        }
    }

    // 触发进入画中画
    public static /* synthetic */ void startPipMode$default(LivePlayerController livePlayerController, boolean enterBackground, int mask, Object obj) {
        // Bit 0 of mask set means enterBackground was left out, so it defaults to true.
        if ((mask & 1) != 0) {
            enterBackground = true;
        }

        livePlayerController.startPipMode(enterBackground);
    }

    /**
     * Does nothing unless PiP was enabled; otherwise it hands this whole controller to the
     * manager, which then holds it.
     */
    public final void startPipMode(boolean enterBackground) {
        if (pipEnabled) {
            PlayerWindowManager.INSTANCE.startLivePlayerPipMode(this, enterBackground);
        }
    }

    /**
     * newController may be null; it is passed to the manager unchanged.
     */
    public final void stopPipMode(@Nullable LivePlayerController newController) {
        PlayerWindowManager.INSTANCE.stopLivePlayerPipMode(host, newController);
    }

}
